/** A CGI program for the tests: prints QUERY_STRING and the variable "name" that a query names. */
public class showenv {
	public static void main(String[] a){
		System.out.print("Content-Type: text/plain\r\n\r\n"+System.getenv("QUERY_STRING")+" "+System.getenv("name"));
	}
}
