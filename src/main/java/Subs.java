/*
 * Small helpers with no shared state: running an external command and waiting for it, picking one
 * token from a delimited string, sleeping, cutting a substring by start and length, and replacing
 * single characters.
 */
import java.util.StringTokenizer;

public class Subs{

	public String SystemCall( String command ){

		// Gives "0" once the command has ended, whatever its exit code, and "-1" only when
		// starting or waiting throws.
		String SystemCallExitStatus = "0";

		try{
			// Split on white space as Runtime.exec(command) does; the output is discarded so that a full pipe can't block the command.
			Process pid = new ProcessBuilder(command.trim().split("[ \t\n\r\f]+")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			pid.getOutputStream().close();
			pid.waitFor();
		}catch ( Exception e ){
			SystemCallExitStatus="-1";
		}
		return ( SystemCallExitStatus );
	}

	public String SelectData( int index, String SelectOption, String delimiter ){
		String select="";
		StringTokenizer s = new StringTokenizer( SelectOption, delimiter );

		// An index past the last token, or a negative one, leaves select empty;
		// SelectData(1,"a,b,c",",") gives "b".
		if ( index < s.countTokens() ){
			for ( int i=0; i<=index; i++ ) select=s.nextToken();
		}

		return ( select );
	}

	public void Wait( int milsec ){
		try{
			Thread.sleep(milsec);
		}catch ( Exception e ){
			Thread.currentThread().interrupt();
		}
	}

	public String Mid( String text, int startpos, int len ){
		return ( text.substring( startpos, startpos+len) );
	}

	public String ExchangeChar( String text, String chars, String newchar ){
		String result="";
		String c="";
		for ( int i=0; i<text.length(); i++ ){
			c = "" + text.charAt(i);
			// c is one character, so a longer chars never matches.
			if ( c.equals(chars) ) result = result + newchar;
			else result = result + c;
		}
		return ( result );
	}

}
