/**
 * Helpers for Base64 coding, percent-decoding of URI text and hex conversion.
 */
public class CodeExchange{

// Base64 Encode
	private String Base64Code="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
	/**
	 * Writes 4 chars to code for every 3 input chars, so code must hold at least
	 * 4*ceil(org_len/3). Example: org_len 4 gives 8 chars, the last two being '='.
	 */
	public int EncodeBase64(char[] org, int org_len, char[] code){
		int j=0;
		int BlockLen=0;
		// One extra zero char lets the last partial group read w[k] past org_len.
		char[] w=new char[org_len+1];
		for ( int l=0; l<org_len; l++ ) w[l]=org[l];

		BlockLen = 0;
		if ( 0 < (org_len%3) ) { w[org_len] = 0; BlockLen++; }
		for ( int k=0; k<org_len+BlockLen; k++ ){
			switch (k%3) {
				case 0:
					code[j++] = Base64Code.charAt( w[k]>>2 );
					break;
				case 1:
					code[j++] = Base64Code.charAt( ((w[k-1]&0x3)<<4) + (w[k]>>4) );
					break;
				case 2:
					code[j++] = Base64Code.charAt( ((w[k-1]&0xf)<<2) + (w[k]>>6) );
					code[j++] = Base64Code.charAt( w[k]&0x3f );
					break;
			}
		}
		switch ( org_len%3 ) {
			case 1:
				// Index 64 is '=', the padding char.
				code[j++] = Base64Code.charAt(64);
				code[j++] = Base64Code.charAt(64);
				break;
			case 2:
				// Overwrites the last char made from the zero pad.
				code[j-1] = Base64Code.charAt(64);
				break;
		}

		return(j);
	}


// Base64 Decode
// Requirement: Size of org is done by 4 between variable j
	public int DecodeBase64( char[] org, int org_len, char[] code ){
		int		j=0;
		int		k=0;
		// Chars not in Base64Code, such as line breaks, are skipped.
		char[]	seq = new char[org_len];
		int		v;
		int		seq_len=0;
		int		pad=0;

		seq_len=0;
		for ( k=0; k<org_len; k++ ) {
			v = Base64Code.indexOf(org[k]);
			if ( 0 <= v ) {
				// '=' becomes 0 here and is counted in pad so it is taken off the returned length.
				seq[seq_len++] = (char)(v%64);
				if ( v==64 ) pad++;
			}
		}
		k=3;
		// Only whole groups of 4 are decoded; a trailing partial group is dropped.
		while ( k<seq_len ) {
			code[j++] = (char)( (seq[k-3]<<2) + (seq[k-2]>>4) );
			code[j++] = (char)( ((seq[k-2]&0xf)<<4) + (seq[k-1]>>2) );
			code[j++] = (char)( ((seq[k-1]&0x3)<<6) + (seq[k]) );
			k=k+4;
		}

		return(j-pad);
	}


// MIME Code decode
	public String decodeUri( String code ){
		String result="";
		String dc="";
		String rc="";
		String tmp="";

		// One slot per possible %XX, and one more for the byte past the run.
		byte[] v=new byte[code.length()/3+1];

		for ( int i=0; i<code.length(); i++ ){
			dc = code.substring(i,i+1);
			// A '%' in the last two chars is copied as it is.
			if ( ! dc.equals("%") || i > code.length()-3 ){
				result = result + dc;
			}else{
				rc = "";
				int j = i;
				int k = 0;
				// Gathers a run of consecutive %XX bytes into v and decodes them
				// together as UTF-8.
				while ( true ){
					if ( j < code.length()-2 && code.charAt(j)=='%' ) {
						v[k++] = (byte)hex2int(code.substring(j+1,j+3));
						j=j+3;
						continue;
					}
					try{
						// One byte past the run is decoded too. The last char is dropped again
						// unless the result is a single char.
						tmp = new String(v,0,k+1,"UTF8");
						if ( tmp.length() == 1 ) {
							rc=tmp;
						}else{
							rc=tmp.substring(0,tmp.length()-1);
						}
					}catch ( Exception e ){ }
					result = result + rc;
					// The for loop's increment resumes scanning at j.
					i=j-1;
					break;
				}
			}
		}

		return ( result );
	}

	/**
	 * Stops at the first non-hex char. An empty string gives 0.
	 */
	public int hex2int(String s){
		int h=0;
		char c;

		for ( int i=0; i<s.length(); i++ ){
			c = s.charAt(i);
			if ( '0' <= c && c <= '9' ) h=h*16+(c-'0');
			else
			if ( 'A' <= c && c <= 'F' ) h=h*16+(c-'A'+10);
			else
			if ( 'a' <= c && c <='f' ) h=h*16+(c-'a'+10);
			else
				break;
		}
		return(h);
	}

	public String int2hex(int org ){ return ( int2hex(org,0) ); }
	/**
	 * Zero gives "" unless fix pads it. Example: int2hex(255,4) gives "00FF".
	 * A negative number gives its 32-bit form: int2hex(-1) gives "FFFFFFFF".
	 */
	public String int2hex(int org, int fix ){
		String result="";
		String table="0123456789ABCDEF";
		int len=0;

		int digit=0;
		while ( org != 0 ) {
			digit = org&15;
			result = table.substring(digit,digit+1) + result;
			org = org>>>4;
			len++;
		}
		if ( len < fix ) result=("0000000000"+result).substring(10+len-fix);

		return(result);
	}

}
