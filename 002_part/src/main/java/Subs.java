import java.util.StringTokenizer;

public class Subs{

	/**
	 * Returns "-1" only if exec or waitFor throws; the process exit code is not checked.
	 */
	public String SystemCall( String command ){

		Runtime r = null;
		String SystemCallExitStatus = "0";

		r = Runtime.getRuntime();

		try{
			Process pid = r.exec(command);
			pid.waitFor();
		}catch ( Exception e ){
			SystemCallExitStatus="-1";
		}
		return ( SystemCallExitStatus );
	}

	/**
	 * Index is zero-based. Out of range gives "".
	 */
	public String SelectData( int index, String SelectOption, String delimiter ){
		String select="";
		StringTokenizer s = new StringTokenizer( SelectOption, delimiter );

		if ( index < s.countTokens() ){
			for ( int i=0; i<=index; i++ ) select=s.nextToken();
		}

		return ( select );
	}

	public void Wait( int milsec ){
		try{
			Thread.sleep(milsec);
		}catch ( Exception e ){
		}
	}

	/**
	 * startpos+len must not exceed text length.
	 */
	public String Mid( String text, int startpos, int len ){
		return ( text.substring( startpos, startpos+len) );
	}

	/**
	 * Each char is compared alone, so only a one-char chars can match.
	 */
	public String ExchangeChar( String text, String chars, String newchar ){
		String result="";
		String c="";
		for ( int i=0; i<text.length(); i++ ){
			c = "" + text.charAt(i);
			if ( c.equals(chars) ) result = result + newchar;
			else result = result + c;
		}
		return ( result );
	}

}
