/*
 * Tests the helper programs and classes directly. Some run in a child JVM (counter) and others
 * in-process with System.out captured (hello, makeUserList). CodeExchange, Timer and Subs are
 * called as plain objects. The counter runs in a test share one temporary folder, so their count
 * files carry over from call to call.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

/** The CGI programs, the user-list tool and the coding rules and helpers the server rests on. */
public class ToolsTest {

	/**
	 * Swaps System.out for an autoflushing buffer while r runs and restores the old stream in
	 * finally, so a throwing program still leaves the console intact.
	 */
	static String out(Runnable r){
		PrintStream old=System.out;
		ByteArrayOutputStream b=new ByteArrayOutputStream();
		System.setOut(new PrintStream(b,true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return b.toString();
	}

	/**
	 * Runs counter in a fresh JVM whose working folder is d, so the count files land there, and
	 * returns its standard output.
	 */
	static String counter(Path d,String... args) throws Exception {
		String[] cmd=new String[args.length+4];
		cmd[0]=WebServerTest.JAVA;
		cmd[1]="-cp";
		cmd[2]=WebServerTest.CP;
		cmd[3]="counter";
		System.arraycopy(args,0,cmd,4,args.length);
		return new String(new ProcessBuilder(cmd).directory(d.toFile()).start().getInputStream().readAllBytes());
	}

	@Test
	public void counterCountsPerId() throws Exception {
		Path d=Files.createTempDirectory("counter");
		assertEquals("Content-Type: text/html\r\n\r\n1",counter(d,"3"));
		assertEquals("Content-Type: text/html\r\n\r\n2",counter(d,"3"));
		assertEquals("2",Files.readString(d.resolve("count_3.txt")));
		// The missing argument and id 21 both add to count_0.txt, which ends at 2.
		counter(d);
		counter(d,"21");
		assertEquals("2",Files.readString(d.resolve("count_0.txt")));
		// An empty count file counts as zero, so the next call prints 1.
		Files.writeString(d.resolve("count_4.txt"),"");
		assertEquals("Content-Type: text/html\r\n\r\n1",counter(d,"4"));
	}

	@Test
	public void hello(){
		assertTrue(out(() -> hello.main(new String[]{"Bob"})).endsWith("java:Hello Bob\n"));
		assertTrue(out(() -> hello.main(new String[]{"Tom & <b>Jerry</b>"})).endsWith("java:Hello Tom &amp; &lt;b&gt;Jerry&lt;/b&gt;\n"));
		assertTrue(out(() -> hello.main(new String[0])).endsWith("java:Hello no-name\n"));
	}

	@Test
	public void makeUserList() throws Exception {
		Path d=Files.createTempDirectory("users");
		// Only bob and cat are kept: one line has no commas and ann's level x is not a number.
		Files.writeString(d.resolve("master.txt"),"bob,pw,2\nbroken line\nann,secret,x\ncat,pw2,1\n");
		makeUserList.main(new String[]{d+"/master.txt",d+"/users.txt"});
		assertEquals("listtype=hash\nbob,"+"pw".hashCode()+",2\ncat,"+"pw2".hashCode()+",1\n",Files.readString(d.resolve("users.txt")));
		// Fewer than two arguments prints usage.
		assertTrue(out(() -> makeUserList.main(new String[]{"only"})).startsWith("usage:"));
	}

	@Test
	public void base64(){
		CodeExchange c=new CodeExchange();
		char[] f=new char[100];
		int n=c.DecodeBase64("Ym9iOnB3".toCharArray(),8,f);
		assertEquals("bob:pw",new String(f,0,n));
		n=c.DecodeBase64("YWI=".toCharArray(),4,f);
		assertEquals("ab",new String(f,0,n));
		n=c.EncodeBase64("ab".toCharArray(),2,f);
		assertEquals("YWI=",new String(f,0,n));
		n=c.EncodeBase64("a".toCharArray(),1,f);
		assertEquals("YQ==",new String(f,0,n));
	}

	@Test
	public void decodeUri(){
		CodeExchange c=new CodeExchange();
		assertEquals("/\u3042 b.txt",c.decodeUri("/%E3%81%82%20b.txt"));
		// Incomplete escapes such as %4 or a lone % are copied unchanged, while complete escapes
		// before them still decode.
		assertEquals("/a%4",c.decodeUri("/a%4"));
		assertEquals("/A%4",c.decodeUri("/%41%4"));
		assertEquals("/a%",c.decodeUri("/a%"));
		// 400 three-byte characters make 1200 escapes; a long input must decode in full.
		assertEquals("\u3042".repeat(400),c.decodeUri("%E3%81%82".repeat(400)));
	}

	@Test
	public void timerRestart() throws Exception {
		int[] calls={0};
		Timer t=new Timer();
		t.addListener(() -> calls[0]++);
		long start=System.currentTimeMillis();
		// With a 700 ms sleep the bound allows about four calls, which a first thread still
		// running after the restart would exceed.
		t.start(200);
		t.stop();
		t.start(200);
		Thread.sleep(700);
		t.stop();
		// one thread calls once each 200 ms
		assertTrue(""+calls[0],calls[0]<=(System.currentTimeMillis()-start)/200+1);
	}

	@Test(timeout=20000)
	public void systemCall(){
		// seq 100000 prints about 589 KB, yet the expected result is exit code 0; the timeout
		// turns a hang into a failure.
		assertEquals("0",new Subs().SystemCall("seq 100000"));
		assertEquals("-1",new Subs().SystemCall("no-such-command"));
	}
}
