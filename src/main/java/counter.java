/*
 * Runs as a CGI access counter: it picks a count file from the site id argument, reads its first
 * line, adds one, writes the new number back and prints it after a text/html header.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
  <p>簡単なアクセスカウンタ</p>
 
  <p>counter [サイトID]</p>
  <p>サイトIDは1～20</p>
  */
public class counter
{
  public counter(String[] args)
  {
    String fname,ret;
    String sid;
    int cnt;
    int i;

    try
    {
      sid = args[0];
      i = Integer.parseInt(sid);
      // Parsing then reformatting normalizes the id, so "05" maps to count_5.txt; out-of-range,
      // missing or non-numeric ids share count_0.txt.
      if (0<i&&i<=20) sid = Integer.toString(i);
      else sid = "0";
    }catch (Exception e)
    {
      sid = "0";
    }
    fname = "count_" + sid + ".txt";
    if (FileExist(fname))
      ret = FileRead(fname);
    else
      ret = "0";
    // the leading "0" makes an empty count file read as 0
    cnt = Integer.parseInt("0" + SelectData(0,ret,"\n")) + 1;
    ret = Integer.toString(cnt);
    FileWrite(fname,ret);

    // The blank line after the header ends the CGI headers; the count is the body.
    ret = "Content-Type: text/html\r\n" +
        "\r\n" +
        ret;

    System.out.print(ret);
  }

  public static void main(String[] args)
  {
    new counter(args);
  }

  /**
    <P>区切り文字で区切られたデータを取得する</P>
    <P>なければ空文字を返す</P>
    */
  private String SelectData(int number,String src,String delims)
  {
    String ret="";
    StringTokenizer st;

    st = new StringTokenizer(src,delims);
    // number is 0-based; fewer than number+1 tokens gives "". Example: src "7\n" with number 0
    // gives "7".
    if (number < st.countTokens())
    {
      for (int i=0; i<=number; i++)
        ret = st.nextToken();
    }

    return(ret);
  }

  private String FileRead(String filename)
  {
    String ret="",work;

    try
    {
      // Reads like FileTools.FileRead: Shift_JIS, one newline per line, "" on any failure.
      FileInputStream fis = new FileInputStream(new File(filename));
      BufferedReader br = new BufferedReader(
          new InputStreamReader(fis,"SJIS"));

      while ((work = br.readLine()) != null) ret += work + "\n";

      br.close();
    }catch (Exception e)
    {
      ret = "";
    }

    return(ret);
  }

  private String FileWrite(String filename,String data)
  {
    String ret="";
    PrintWriter pw;

    try
    {
      pw = new PrintWriter(new FileOutputStream(filename));
      pw.print(data);
      pw.flush();
      pw.close();
      ret = "0";
    }catch (Exception e)
    {
      ret = "-1";
    }

    return(ret);
  }

  private boolean FileExist(String sname)
  {
    return((new File(sname)).exists());
  }

}
