/**
 * CGI page greeting the first argument with &, <, > and " HTML-escaped, or no-name when it is
 * absent.
 */
public class hello
{
  public static void main(String[] args)
  {
    System.out.println("Content-Type: text/html\r\n");
    System.out.println("\r\n");
    try
    {
      System.out.println("java:Hello " + args[0].replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;"));
    }catch (Exception e)
    {
      System.out.println("java:Hello no-name");
    }
  }
}
