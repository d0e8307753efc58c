/**
 * Converts char arrays to and from Base64 and formats ints as upper-case hex. Both Base64 methods
 * use one table whose entry 64 is '=', write into an array the caller must size, and return the
 * count written.
 */
public class CodeExchange {
  private String Base64Code
    = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

  /**
    <P>encode string by Base64</P>
    */
  public int EncodeBase64(char bin[],int binlen,char ret[])
  {
    int i,x,len;
    char obj[];

    // Each input char must be 0-255, or the shifts below index past the table.
    for (i=0,obj=new char[binlen+1];i<binlen;i++) obj[i] = bin[i];

    // add a zero so the last partial group can be encoded
    len = binlen;
    if (0 < len%3) obj[len++] = 0;
    for (i=0,x=0;i<len;i++)
      switch (i%3)
      {
        case 0:
          ret[x++] = Base64Code.charAt(obj[i]>>2);
          break;
        case 1:
          ret[x++] = Base64Code.charAt(((obj[i-1]&0x03)<<4)+(obj[i]>>4));
          break;
        case 2:
          ret[x++] = Base64Code.charAt(((obj[i-1]&0x0F)<<2)+(obj[i]>>6));
          ret[x++] = Base64Code.charAt(obj[i]&0x3F);
      }

    // Example: binlen 1 yields two chars plus two '='; binlen 2 yields four chars, the last
    // replaced by '='.
    switch (binlen%3)
    {
      case 1:
        ret[x++] = Base64Code.charAt(64);
        ret[x++] = Base64Code.charAt(64);
        break;
      case 2:
        ret[x-1] = Base64Code.charAt(64);
    }

    return(x);
  }

  /**
    <P>decode Base64 string to char[]</P>
    */
  public int DecodeBase64(char bin[],int binlen,char ret[])
  {
    int i,ign,pad,x=0;
    char sub[];

    sub = new char[binlen];

    for (i=0,ign=0,pad=0;i<binlen;i++)
      if (0 <= (x=Base64Code.indexOf(bin[i])))
      {
        sub[ign++] = (char)(x%64);
        if (x == 64) pad++;
      }

    // Only full groups of 4 decode; "QQ==" gives 16,16,0,0 with pad 2, so 3 chars are written and
    // 1 is returned.
    for (i=3,x=0;i<ign;i+=4)
    {
      ret[x++] = (char)((sub[i-3]<<2)+(sub[i-2]>>4));
      ret[x++] = (char)(((sub[i-2]&0x0F)<<4)+(sub[i-1]>>2));
      ret[x++] = (char)(((sub[i-1]&0x03)<<6)+sub[i]);
    }

    return(x-pad);
  }

  /**
    <p>change from int to hex string</p>
    <p>Ex.int2hex(65535) -> "FFFF"</p>
    */
  public String int2hex(int val)
  {
    return(int2hex(val,0));
  }

  /**
    <p>change from int to hex string with digit</p>
    <p>Ex.int2hex(65535,10) -> "000000FFFF"</p>
    */
  public String int2hex(int val,int dig)
  {
    int work=val;
    int rem,digit=0;
    String ret="";
    String hex;

    hex = "0123456789ABCDEF";
    // 0 gives an empty string; the unsigned shift stops negative values after 8 digits.
    while (work != 0)
    {
      rem = work&15;
      ret = hex.substring(rem,rem+1) + ret;
      work = work>>>4;
      digit++;
    }
    // Example: 65535 with dig 10 starts at 10+4-10=4, keeping the last 10 of 14 chars.
    if (digit < dig)
      ret = ("0000000000"+ret).substring(10+digit-dig);

    return(ret);
  }
}
