/*
 * Converts a master user file of name,password,level lines into a list file storing each password
 * as its String.hashCode. The constructor checks for two arguments, loads the master with
 * inputUserInfo, and calls outputUserList only if loading returned 0. Users are held in three
 * parallel arrays filled up to userMax.
 */
import java.util.StringTokenizer;

/**
* <p>ユーザ情報を作成する</p>
* <p>makeUserList game.inf userList.txt</p>
*/
public class makeUserList
{
  private FileTools file;
  private CodeExchange code;

  /**
   * Fixed capacity: once 100 users are stored, further lines throw on the array write and are
   * dropped.
   */
  private int userLimit=100;
  private int userMax=0;
  private String userName[]=new String[userLimit];
  private String userPass[]=new String[userLimit];
  private int    userLevel[]=new int[userLimit];

  public static void main(String[] args)
  {
    new makeUserList(args);
  }

  public makeUserList(String[] args)
  {
    if (args.length < 2)
      System.out.println("usage: makeUserList <UserListMasterFilename> <UserListFilename>");
    else
    {
      file = new FileTools();
      code = new CodeExchange();
      if (inputUserInfo(args[0]) == 0)
      {
        outputUserList(args[1]);
        System.out.println("Finish.");
      }
      else
        System.out.println("cannot read " + args[0]);
    }
  }

  private int inputUserInfo(String fname)
  {
    int ret=0,i;
    String com,levl;
    StringTokenizer st,stpwd;

    try
    {
      // FileRead returns "" on failure, so readability is checked first to report -1.
      if (!new java.io.File(fname).canRead()) throw new Exception(fname);
      com = file.FileRead(fname);
      st = new StringTokenizer(com,"\n");
      i = 0;
      while (st.hasMoreTokens())
      {
        com = st.nextToken();
        // A line with fewer than three fields or a non-numeric level throws before userMax moves,
        // so its partial writes are overwritten by the next line.
        if (com.startsWith("listtype=")) continue;
        try
        {
          stpwd = new StringTokenizer(com,",");
          userName[userMax] = stpwd.nextToken();
          userPass[userMax] = stpwd.nextToken();
          levl = stpwd.nextToken();
          userLevel[userMax] = Integer.parseInt(levl);
          stpwd = null;
          ++userMax;
        }catch (Exception e)
        {
          // malformed lines are skipped
        }
      }
      st = null;
    }catch (Exception e)
    {
      ret = -1;
    }

    return(ret);
  }

  private int outputUserList(String fname)
  {
    int ret=0,i;
    char[] cData=new char[100];
    String userdata="listtype=hash\n";
    int pwdhash;

    for (i=0; i<userMax; i++)
    {
      pwdhash = userPass[i].hashCode();
      userdata += userName[i] + ","
          + Integer.toString(pwdhash) + ","
          + Integer.toString(userLevel[i])
          + "\n";
    }
    file.FileWrite(fname,userdata);

    return(ret);
  }
}
