/*
 * Wraps java.io file work behind string-returning helpers: reading a whole file as Shift_JIS text,
 * writing or appending text, deleting, testing existence and type, and listing a directory.
 * Writers and delete return "0" on success and "-1" on failure instead of throwing. FileSearch
 * builds one comma-separated line per entry, and FileSort reorders that text so directories come
 * first.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class FileTools
{

  /**
    <p>read file as Shift_JIS text</p>
    */
  public String FileRead(String filename)
  {
    String ret="";
    String line;

    try
    {
      File file = new File(filename);
      FileInputStream fis = new FileInputStream(file);
      InputStreamReader isr = new InputStreamReader(fis,"SJIS");
      BufferedReader br = new BufferedReader(isr);

      while ((line = br.readLine()) != null) ret += line + "\n";

      br.close();
    }catch (Exception e)
    {
      // A read failure returns "", the same as an empty file.
      ret = "";
    }

    return(ret);
  }

  /**
    <p>write string data to file</p>
    <p>return 0:success/-1:fail</P>
    */
  public String FileWrite(String filename,String contents)
  {
    String ret="";

    try
    {
      FileOutputStream fos = new FileOutputStream(filename);
      // This PrintWriter uses the platform default charset, not the Shift_JIS that FileRead
      // expects.
      PrintWriter pw = new PrintWriter(fos);
      pw.print(contents);
      pw.flush();
      pw.close();
      ret = "0";
    }catch (Exception e)
    {
      ret = "-1";
    }

    return(ret);
  }

  /**
    <p>additional string data to file</p>
    */
  public String FileAdd(String filename,String contents)
  {
    String ret="";

    try
    {
      // The true flag opens in append mode; a missing file is created.
      FileOutputStream fos = new FileOutputStream(filename,true);
      PrintWriter pw = new PrintWriter(fos);
      pw.print(contents);
      pw.flush();
      pw.close();
      ret = "0";
    }catch (Exception e)
    {
      ret = "-1";
    }

    return(ret);
  }

  /**
    <p>delete file</p>
    */
  public String FileDel(String filename)
  {
    String ret="";

    try
    {
      ret = (new File(filename).delete()) ? "0" : "-1";
    }catch (Exception e)
    {
      ret = "-1";
    }

    return(ret);
  }

  /**
    <p>check for file/directory existence</p>
    */
  public boolean FileExist(String path)
  {
    return((new File(path)).exists());
  }

  /**
    <p>check for file/directory type</p>
    <P>return 0:not-exist/1:file/2:directory</P>
    */
  public int FileType(String path)
  {
    int ret=0;
    File file;

    file = new File(path);
    if (file.exists())
    {
      // Counts up: 1 for any existing path, 2 if it is also a directory.
      ++ret;
      if (file.isDirectory()) ++ret;
    }

    return(ret);
  }

  /**
    <p>get the file size</p>
    <p>if exec for dir data,return -1</p>
    */
  public int FileSize(String path)
  {
    int ret=0;
    File file=new File(path);

    // Both a missing path and a directory give -1.
    if (FileType(path) != 1)
      ret = -1;
    else
      ret = (int)file.length();

    return(ret);
  }

  /**
    <p>get directory data</p>
    */
  public String FileSearch(String path)
  {
    String ret="";
    String name,time;
    File[] files=(new File(path)).listFiles();

    // Each line is name,size,modified time; a directory named docs appears as docs/ with size -1.
    for (int i=0,j=files.length; i<j; i++)
    {
      name = files[i].getName();
      time = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(
          new Date(files[i].lastModified()));
      if (files[i].isDirectory())
        ret += name + "/,-1," + time;
      else
        ret += name + "," + Integer.toString((int)files[i].length())
            + "," + time;
      ret += "\n";
    }

    return(ret);
  }

  /**
    <p>sort file data of FileSearch</p>
    */
  public String FileSort(String filedata)
  {
    String ret="",work;
    String tmp;
    StringTokenizer st,st2;

    // Two passes over the same text: the first keeps lines whose first field ends in '/', the
    // second keeps the rest, each in original order. Empty lines are dropped by the tokenizer.
    st = new StringTokenizer(filedata,"\n");
    while (st.hasMoreTokens())
    {
      work = st.nextToken();
      st2 = new StringTokenizer(work,",");
      tmp = st2.nextToken();
      st2 = null;
      if (tmp.endsWith("/")) ret += work + "\n";
    }
    st = null;
    st = new StringTokenizer(filedata,"\n");
    while (st.hasMoreTokens())
    {
      work = st.nextToken();
      st2 = new StringTokenizer(work,",");
      tmp = st2.nextToken();
      st2 = null;
      if (!tmp.endsWith("/")) ret += work + "\n";
    }
    st = null;
    st2 = null;

    return(ret);
  }
}
