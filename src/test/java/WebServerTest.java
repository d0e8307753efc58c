/*
 * Integration tests that launch WebServer twice as child JVMs, each in its own temporary folder
 * with generated config, users and web files, then speak raw HTTP over sockets. The first server
 * (port) lists folders, runs CGI and has an alias; the second (port2) does neither and echoes its
 * log to the console. Both live for the whole class, so state a test leaves behind, such as a deny
 * entry in hosts.conf, persists.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the real server in temporary folders and talks to it over sockets. */
public class WebServerTest {

	static final String JAVA=System.getProperty("java.home")+"/bin/java";
	/**
	 * Absolute because each server runs with its temporary folder as working folder.
	 */
	static final String CP=new File("target/classes").getAbsolutePath();

	static Path dir;
	static int port;
	static int port2;
	static Process server;
	static Process server2;

	@BeforeClass
	public static void start() throws Exception {
		// dir is kept because log() and clientControl read files the first server writes.
		dir=Files.createTempDirectory("yservw");
		port=freePort();
		server=startServer(dir,port,"filelist=true\nexeccgi=true\nalias=/al/;other/\n","-voff");
		port2=freePort();
		server2=startServer(Files.createTempDirectory("yservw"),port2,"filelist=false\nexeccgi=false\n","-von");
	}

	@AfterClass
	public static void stop(){
		server.destroy();
		server2.destroy();
	}

	/**
	 * Asks the system for a free port and releases it so the server can bind it.
	 */
	static int freePort() throws Exception {
		try(ServerSocket s=new ServerSocket(0)){
			return s.getLocalPort();
		}
	}

	static void write(Path d,String name,String text) throws Exception {
		Path p=d.resolve(name);
		Files.createDirectories(p.getParent());
		Files.write(p,text.getBytes(StandardCharsets.UTF_8));
	}

	static Process startServer(Path d,int p,String httpd,String monitor) throws Exception {
		// port=1 is overridden by the -p option; timeout=1500 is what the stalled request in
		// limits waits out.
		write(d,"httpd.conf","webroot=www\nport=1\nlogfile=log.txt\ntimeout=1500\nhostname=localhost\n# webroot=/srv/www\n"+httpd);
		write(d,"mimetype.conf","# MIME types\ntext/html=html\ntext/plain=txt\n");
		write(d,"cgi.conf","# cgi\nclass=java\n");
		write(d,"error.conf","dir=err\n# pages\n404=404.html\n");
		write(d,"unauth.conf","cmd.exe\n");
		write(d,"hosts.conf","arrow=/127.0.0.3\n# deny=/127.0.0.1\n");
		write(d,"log.conf","ignore=/127.0.0.4\n# done\n");
		write(d,"authent.conf","userlist=users.txt\nlevel2=/sec/\n# level1=/\n");
		write(d,"master.txt","bob,pw,2\nlow,pw,1\n");
		// Builds users.txt with hashed passwords in-process before the server starts.
		makeUserList.main(new String[]{d+"/master.txt",d+"/users.txt"});
		write(d,"www/index.html","<h1>home</h1>");
		write(d,"www/a.txt","hello");
		write(d,"www/\u3042.txt","utf");
		write(d,"www/dir/f.txt","f");
		Files.createDirectories(d.resolve("www/dir/sub"));
		write(d,"www/sec/s.html","secret");
		write(d,"other/x.txt","aliased");
		write(d,"err/404.html","custom 404");
		Files.createDirectories(d.resolve("www/cgi-bin"));
		// showenv comes from test-classes beside target/classes; getFileName drops that path so
		// all three sit directly in cgi-bin.
		for(String c : new String[]{"hello.class","counter.class","../test-classes/showenv.class"}){
			Files.copy(Path.of(CP,c),d.resolve("www/cgi-bin/"+Path.of(c).getFileName()));
		}
		// Merged error output lets startAndOptions read console lines from one stream.
		Process proc=new ProcessBuilder(JAVA,"-cp",CP,"WebServer","-p"+p,monitor).directory(d.toFile()).redirectErrorStream(true).start();
		// Polls up to 100 times at 100 ms, about ten seconds, until a connection succeeds.
		for(int i=0;i<100;i++){
			try(Socket s=new Socket("127.0.0.1",p)){
				return proc;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("server did not start");
	}

	static String send(String from,int p,String req) throws Exception {
		try(Socket s=new Socket()){
			s.bind(new InetSocketAddress(from,0));
			s.connect(new InetSocketAddress("127.0.0.1",p));
			s.setSoTimeout(4000);
			s.getOutputStream().write(req.getBytes(StandardCharsets.UTF_8));
			// Reads until the server closes the connection; the 4000 ms read timeout makes a stuck
			// answer throw.
			return new String(s.getInputStream().readAllBytes(),StandardCharsets.UTF_8);
		}
	}

	static String get(int p,String method,String path) throws Exception {
		return send("127.0.0.1",p,method+" "+path+" HTTP/1.0\r\nHost: localhost\r\n\r\n");
	}

	/**
	 * Polls the first server's log up to 50 times at 100 ms, since entries may land after the
	 * answer; returns the last contents even if part never shows.
	 */
	static String log(String part) throws Exception {
		String s="";
		for(int i=0;i<50 && !s.contains(part);i++){
			Thread.sleep(100);
			s=Files.readString(dir.resolve("log.txt"));
		}
		return s;
	}

	@Test(timeout=20000)
	public void startAndOptions() throws Exception {
		// -p overrides port=1 of httpd.conf; -von prints each log line on the console
		get(port2,"GET","/a.txt");
		// Blocks until the matching console line appears; the test's timeout fails it otherwise.
		BufferedReader r=new BufferedReader(new InputStreamReader(server2.getInputStream()));
		while(!r.readLine().contains("/127.0.0.1 200 GET /a.txt")){
		}
		// An unknown option prints usage and exits with status 0.
		Process bad=new ProcessBuilder(JAVA,"-cp",CP,"WebServer","-x").directory(dir.toFile()).redirectErrorStream(true).start();
		assertTrue(new String(bad.getInputStream().readAllBytes()).contains("usage:"));
		assertEquals(0,bad.waitFor());
	}

	@Test
	public void files() throws Exception {
		String r=get(port,"GET","/a.txt");
		assertTrue(r,r.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(r,r.contains("Content-Type: text/plain\r\nContent-length: 5\r\n\r\nhello"));
		r=get(port,"HEAD","/a.txt");
		assertTrue(r,r.endsWith("Content-length: 5\r\n\r\n"));
		assertTrue(get(port,"GET","/%E3%81%82.txt").endsWith("\r\n\r\nutf"));
	}

	@Test
	public void folders() throws Exception {
		assertTrue(get(port,"GET","/").endsWith("<h1>home</h1>"));
		String r=get(port,"GET","/dir/");
		// Folders are listed before files: sub/ must appear, and ahead of f.txt.
		assertTrue(r,r.indexOf(">sub/</a>")<r.indexOf(">f.txt</a>") && 0<r.indexOf(">sub/</a>"));
		r=get(port2,"GET","/dir/");
		// filelist=false refuses the listing.
		assertTrue(r,r.startsWith("HTTP/1.0 403 Forbidden"));
	}

	@Test
	public void errors() throws Exception {
		String r=get(port,"GET","/missing.txt");
		assertTrue(r,r.startsWith("HTTP/1.0 404 Not Found") && r.contains("custom 404"));
		assertTrue(get(port,"GET","/../a.txt").startsWith("HTTP/1.0 403 Forbidden"));
		r=get(port,"DELETE","/a.txt");
		assertTrue(r,r.startsWith("HTTP/1.0 405 Method Not Allowed") && r.endsWith("Error 405\r\n"));
	}

	@Test
	public void hosts() throws Exception {
		// An HTTP/1.1 Host that matches neither localhost nor localhost:port gets 405.
		String r=send("127.0.0.1",port,"GET /a.txt HTTP/1.1\r\nHost: elsewhere\r\n\r\n");
		assertTrue(r,r.startsWith("HTTP/1.1 405"));
		r=send("127.0.0.1",port,"GET /a.txt HTTP/1.1\r\nHost: localhost:"+port+"\r\n\r\n");
		assertTrue(r,r.startsWith("HTTP/1.1 200 OK") && r.endsWith("hello"));
		// An absolute URI in HTTP/1.0 is served with no Host header.
		r=send("127.0.0.1",port,"GET http://somehost/a.txt HTTP/1.0\r\n\r\n");
		assertTrue(r,r.startsWith("HTTP/1.0 200 OK") && r.endsWith("hello"));
	}

	@Test
	public void alias() throws Exception {
		assertTrue(get(port,"GET","/al/x.txt").endsWith("aliased"));
	}

	@Test
	public void cgi() throws Exception {
		assertTrue(get(port,"GET","/cgi-bin/hello.class?world").contains("java:Hello world"));
		assertTrue(get(port,"GET","/cgi-bin/counter.class?5").endsWith("\r\n\r\n1"));
		assertTrue(get(port,"GET","/cgi-bin/counter.class?5").endsWith("\r\n\r\n2"));
		// The body of exactly Content-Length bytes reaches hello as its name.
		String r=send("127.0.0.1",port,"POST /cgi-bin/hello.class HTTP/1.0\r\nHost: localhost\r\nContent-Length: 5\r\n\r\nposty");
		assertTrue(r,r.contains("java:Hello posty"));
		r=send("127.0.0.1",port,"POST /cgi-bin/hello.class HTTP/1.0\r\nHost: localhost\r\nContent-Length: 0\r\n\r\n");
		assertTrue(r,r.contains("java:Hello no-name"));
		// The query reaches QUERY_STRING, but name=Bob does not become an environment variable, so
		// null is printed.
		assertTrue(get(port,"GET","/cgi-bin/showenv.class?name=Bob").endsWith("\r\n\r\nname=Bob null"));
		r=get(port2,"GET","/cgi-bin/hello.class?world");
		assertTrue(r,r.contains("didn't allow for execute CGI"));
	}

	static String auth(String user) throws Exception {
		return send("127.0.0.1",port,"GET /sec/s.html HTTP/1.0\r\nHost: localhost\r\nAuthorization: Basic "+user+"\r\n\r\n");
	}

	@Test
	public void authentication() throws Exception {
		String r=get(port,"GET","/sec/s.html");
		// /sec/ needs level 2 per authent.conf; without credentials the server asks with
		// WWW-Authenticate.
		assertTrue(r,r.startsWith("HTTP/1.0 401") && r.contains("WWW-Authenticate: Basic"));
		assertTrue(get(port,"GET","/sec").startsWith("HTTP/1.0 401"));
		assertTrue(auth("Ym9iOnB3").endsWith("secret"));		// bob:pw, level 2
		assertTrue(auth("Ym9iOng=").startsWith("HTTP/1.0 401"));	// bob:x
		assertTrue(auth("bG93OnB3").startsWith("HTTP/1.0 401"));	// low:pw, level 1
	}

	@Test
	public void clientControl() throws Exception {
		String req="GET /cmd.exe HTTP/1.0\r\nHost: localhost\r\n\r\n";
		assertTrue(send("127.0.0.3",port,req).startsWith("HTTP/1.0 404"));
		// Another client asking for it gets 401 and is appended to hosts.conf as denied.
		assertTrue(send("127.0.0.2",port,req).startsWith("HTTP/1.0 401"));
		assertTrue(Files.readString(dir.resolve("hosts.conf")).contains("deny=/127.0.0.2/\n"));
		// The denial persists on the first server, so other tests send from 127.0.0.1.
		assertEquals("",send("127.0.0.2",port,""));	// closed at once, with no answer
		// Only the address that asked is denied.
		assertTrue(send("127.0.0.20",port,req.replace("cmd.exe","a.txt")).startsWith("HTTP/1.0 200"));
	}

	@Test
	public void optionsAndTrace() throws Exception {
		assertTrue(get(port,"OPTIONS","*").contains("Allow: OPTIONS, TRACE, GET, HEAD, POST\r\n"));
		String r=get(port,"TRACE","/");
		// TRACE echoes the request itself as the body.
		assertTrue(r,r.contains("message/http\r\n\r\nTRACE / HTTP/1.0\r\nHost: localhost\r\n"));
	}

	@Test
	public void logging() throws Exception {
		send("127.0.0.4",port,"GET /a.txt?ignored HTTP/1.0\r\nHost: localhost\r\n\r\n");
		get(port,"GET","/a.txt?logged");
		String s=log("GET /a.txt?logged");
		// Each line holds date_time, client address, status, method and path with query.
		assertTrue(s,s.matches("(?s).*\\d{4}/\\d\\d/\\d\\d_\\d\\d:\\d\\d:\\d\\d /127.0.0.1 200 GET /a.txt\\?logged\n.*"));
		assertFalse(s,s.contains("ignored"));
	}

	@Test
	public void limits() throws Exception {
		// "GET /" plus 4091 characters makes 4096 with no line end, which the server rejects with
		// 413.
		assertTrue(send("127.0.0.1",port,"GET /"+"a".repeat(4091)).contains("Error 413"));
		// A request line with no blank line after it waits out the 1500 ms timeout, then gets 408,
		// which is also logged.
		assertTrue(send("127.0.0.1",port,"GET /stalled HTTP/1.0\r\n").contains("Error 408"));
		assertTrue(log(" 408 ").contains("/127.0.0.1 408 "));
	}
}
