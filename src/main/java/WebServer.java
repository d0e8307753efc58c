/*
 * Runs a small multithreaded HTTP server. The constructor fills its settings with defaults,
 * overlays them from a set of .conf files read by GetSettingFile, then lets command-line options
 * override port, monitor and debug before MainProc starts accepting connections. Each accepted
 * socket becomes a Connect thread that reads the WebServer's configuration arrays through its
 * server reference, screens the client address, parses the request, maps the URL to a file,
 * directory listing or CGI command, and writes one response before closing. Lists are parallel
 * fixed-size arrays with *_max counters, and connections may append to the deny list under a lock
 * on the server object.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Holds every setting loaded at startup and owns the accept loop; Connect threads read these
 * fields directly rather than through accessors.
 */
public class WebServer {

	/**
	 * Id handed to the next Connect; starts at 1 and is incremented after each accepted socket.
	 */
	private int gThreadID;

	/**
	 * Sent in every Server header and printed at startup.
	 */
	private String gServerName;
	/**
	 * Timestamp of the last day change a Connect noticed, in yyyy/MM/dd_HH:mm:ss form; only the
	 * first 10 characters are compared, and the placeholder never equals a real date, so the first
	 * connection always reports a change.
	 */
	private String olddate;

	/**
	 * Settings from httpd.conf kept as strings; flags are compared with the literal "true", and
	 * port and timeout are parsed with Integer.parseInt where they are used.
	 */
	private String conf_webroot;
	private String conf_port;
	private String conf_filelist;
	private String conf_webmaster;
	private String conf_monitor;
	private String conf_logfile;
	private String conf_execcgi;
	private String conf_default;
	private String conf_timeout;
	private String conf_debug;

	/**
	 * Parallel arrays: a request address starting with alias_req[i] is served from alias_path[i]
	 * followed by the rest of the address; alias_max counts the filled slots.
	 */
	private String[] alias_req;
	private String[] alias_path;
	private int alias_max;

	/**
	 * Names accepted in the Host header, either alone or followed by ":" and conf_port.
	 */
	private String[] hostname;
	private int hostname_max;

	/**
	 * Directory prefix for error pages; err_no[i] is a status code whose page file name is
	 * err_msg[i].
	 */
	private String err_dir;
	private String[] err_msg;
	private int[] err_no;
	private int err_max;

	/**
	 * Strings that, when found anywhere in a request URL from a client not matched by host_arrow,
	 * answer 401 and put the client on the deny list.
	 */
	private String[] url_unauth;
	private int url_unauth_max;

	/**
	 * Address prefixes: host_arrow entries are matched against the client address and exempt it,
	 * host_deny entries are matched against the address plus "/" and block it; host_deny also
	 * grows while the server runs.
	 */
	private String[] host_arrow;
	private int host_arrow_max;
	private String[] host_deny;
	private int host_deny_max;

	/**
	 * One slot per extension; several extensions listed for one type share the same mime_type
	 * value.
	 */
	private String[] mime_ext;
	private String[] mime_type;
	private int mime_max;

	/**
	 * Client address prefixes whose connections are left out of the log file; console monitoring
	 * still prints them.
	 */
	private String[] log_ignore;
	private int log_ignore_max;

	/**
	 * CGI suffix and the command placed in front of the script; an empty command runs the script
	 * directly.
	 */
	private String[] cgi_type;
	private String[] cgi_cmd;
	private int cgi_type_max;

	/**
	 * Path prefixes and the minimum user level each requires; the first prefix matching the
	 * request address plus "/" sets the level.
	 */
	private String[] auth_path;
	private int[] auth_level;
	private int auth_max;

	/**
	 * Users loaded from the list named in authent.conf: name, String.hashCode of the password, and
	 * level; a Basic credential matches when name and password hash both agree.
	 */
	private String[] user_name;
	private int[] user_hash;
	private int[] user_level;
	private int user_max;

	/**
	 * Helpers shared by all connections through the server reference.
	 */
	private FileTools file=new FileTools();
	private Subs subs=new Subs();
	private CodeExchange code=new CodeExchange();

	/**
	 * All work, including the endless accept loop, runs inside the constructor, so this call only
	 * returns if startup stops.
	 */
	public static void main(String[] a){
		new WebServer(a);
	}

	/**
	 * Sets defaults, loads configuration files, then applies command-line options so they win over
	 * the files; the server only starts listening if every option was accepted.
	 */
	public WebServer(String[] a){
		
		gThreadID=1;
		gServerName="yServW/0.19";
		olddate="xxxx/xx/xx_xx:xx:xx";

		// Defaults; any matching key in httpd.conf replaces them.
		conf_webroot="";
		conf_port="80";
		conf_filelist="false";
		conf_webmaster="";
		conf_monitor="false";
		conf_logfile="log.txt";
		conf_execcgi="false";
		conf_default="index.html";
		conf_timeout="50000";
		conf_debug="false";

		// Each list has a fixed capacity; the matching *_max value is both the count of used
		// entries and the index of the next free slot.
		alias_req=new String[100];
		alias_path=new String[100];
		alias_max=0;

		hostname=new String[100];
		hostname_max=0;

		err_dir="";
		err_msg=new String[100];
		err_no=new int[100];
		err_max=0;

		url_unauth=new String[100];
		url_unauth_max=0;

		host_arrow=new String[100];
		host_arrow_max=0;

		host_deny=new String[1000];
		host_deny_max=0;

		mime_ext=new String[100];
		mime_type=new String[100];
		mime_max=0;

		log_ignore=new String[100];
		log_ignore_max=0;

		cgi_type=new String[100];
		cgi_cmd=new String[100];
		cgi_type_max=0;

		auth_path=new String[100];
		auth_level=new int[100];
		auth_max=0;

		user_name=new String[100];
		user_hash=new int[100];
		user_level=new int[100];
		user_max=0;
		
		// Files are read before the options so that -p, -v and -d take precedence over httpd.conf.
		GetSettingFile();
		if(AnalyzeOption(a)){
			System.out.println(gServerName+" start at port "+conf_port);
			MainProc();
		}
	}

	/**
	 * Binds to conf_port and accepts forever, handing each socket to a new Connect whose
	 * constructor decides whether to start a thread or close the socket. A failure on one accept
	 * is printed and the loop continues; only a failure creating the ServerSocket ends the method.
	 */
	public void MainProc(){
		ServerSocket servsock;
		Socket clientsock;

		try {
			servsock=new ServerSocket(Integer.parseInt(conf_port));
			while(true){
				try {
					clientsock=servsock.accept();
					// The current id is passed and then incremented, so ids run 1, 2, 3 in accept
					// order.
					new Connect(this,gThreadID++,clientsock);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each argument is split into a two-character switch and its value, e.g. "-p8080" gives "-p"
	 * and "8080", and "-von" turns monitoring on while any other value turns it off. An unknown
	 * switch or an unparsable port stops processing, prints usage and returns false.
	 */
	private boolean AnalyzeOption(String[] a){
		String s,v;
		int port;
		boolean flag;

		flag=true;
		if(0<a.length){
			for(int i=0;i<a.length;i++){
				s=a[i].substring(0, 2);
				v=a[i].substring(2);
				if(s.equals("-v")){
					if(v.equals("on")){
						conf_monitor="true";
					} else {
						conf_monitor="false";
					}
				} else if(s.equals("-d")){
					if(v.equals("on")){
						conf_debug="true";
					} else {
						conf_debug="false";
					}
				} else if(s.equals("-p")){
					// -1 stays as the marker when parseInt throws, and the option is then
					// rejected.
					port=-1;
					try {
						port=Integer.parseInt(v);
					} catch (Exception e) {
					}
					if(port!=-1){
						// Round-tripping through int stores the normalized number, e.g. "-p08080"
						// becomes "8080".
						conf_port=Integer.toString(port);
					} else {
						flag=false;
						break;
					}
				} else {
					flag=false;
					break;
				}
			}
		}
		if(!flag){
			System.out.println("usage:");
			System.out.println("java -jar yServW.jar {-v[on|off]} {-p<portnumber>}");
		}
		return flag;
	}

	/**
	 * Reads the configuration files in a fixed order; httpd.conf goes first, and authent.conf goes
	 * last and in turn reads the user list it names.
	 */
	private void GetSettingFile(){
		GetHttpdConf();
		GetErrorConf();
		GetUnauthConf();
		GetHostsConf();
		GetMimetypeConf();
		GetLogConf();
		GetCgiConf();
		GetAuthentConf();
	}

	/**
	 * Each line is cut at the first '#', trimmed and split on '=' into key and value; unknown keys
	 * are ignored, while hostname and alias may repeat to add entries.
	 */
	private void GetHttpdConf(){
		String line;
		String contents="";
		String filename="httpd.conf";

		String s,k,v;
		StringTokenizer line_token;
		StringTokenizer pair;

		contents=file.FileRead(filename);
		line_token=new StringTokenizer(contents,"\n");
		while(line_token.hasMoreTokens()){
			line=line_token.nextToken();
			// Appending '#' makes indexOf return the line length when the line has no comment, so
			// the whole line is kept; e.g. "port=8080 # web" becomes "port=8080".
			s=subs.Mid(line,0,(line+"#").indexOf("#")).trim();

			k="";
			v="";
			// StringTokenizer skips empty tokens, so a line without '=' leaves v empty, an empty
			// line leaves k empty and matches no key, and "a=b=c" keeps only "b".
			pair=new StringTokenizer(s,"=");
			try {
				k=pair.nextToken();
				v=pair.nextToken();
			} catch (Exception e1) {
				v="";
			}
			pair=null;
			if(k.equals("webroot")){
				conf_webroot=v;
			} else if(k.equals("default")){
				conf_default=v;
			} else if(k.equals("port")){
				conf_port=v;
			} else if(k.equals("filelist")){
				conf_filelist=v;
			} else if(k.equals("webmaster")){
				conf_webmaster=v;
			} else if(k.equals("monitor")){
				// A monitor value from the file applies only while monitoring is still off.
				if(conf_monitor.equals("false")){
					conf_monitor=v;
				}
			} else if(k.equals("logfile")){
				conf_logfile=v;
			} else if(k.equals("execcgi")){
				conf_execcgi=v;
			} else if(k.equals("timeout")){
				conf_timeout=v;
			} else if(k.equals("hostname")){
				hostname[hostname_max++]=v;
			} else if(k.equals("alias")){
				// Values take the form prefix;path; an entry missing either part is dropped
				// without advancing alias_max, so its slot is reused by the next alias.
				pair=new StringTokenizer(v,";");
				try {
					alias_req[alias_max]=pair.nextToken();
					alias_path[alias_max]=pair.nextToken();
					alias_max++;
				} catch (Exception e) {
				}
				pair=null;
			}
		}
		pair=null;
	}

	/**
	 * Key "dir" sets the directory of error pages and numeric keys map a status code to a page
	 * file name; other keys are skipped.
	 */
	private void GetErrorConf(){
		String s,k,v;
		String contents="";
		String filename="error.conf";

		StringTokenizer line_token;
		StringTokenizer pair;
		int no;
		int n;

		s="";
		k="";
		no=0;
		n=0;
		contents=file.FileRead(filename);
		line_token=new StringTokenizer(contents,"\n");
		while(line_token.hasMoreTokens()){
			s=line_token.nextToken();
			s=subs.Mid(s,0,(s+"#").indexOf("#")).trim();
			if(s.equals("")){
				continue;
			}
			
			pair=new StringTokenizer(s,"=");
			try {
				k=pair.nextToken();
				v=pair.nextToken();
			} catch (Exception e1) {
				v="";
			}
			pair=null;

			// parseInt fails for non-numeric keys such as "dir", leaving -1 so the line is not
			// stored as a status entry.
			no=-1;
			try {
				no=Integer.parseInt(k);
			} catch (Exception e1) {
				no=-1;
			}
			if(k.equals("dir")){
				// The slash added here lets ErrorOut join err_dir and the page name directly;
				// without a dir line the page name is used alone.
				err_dir=v+"/";
			} else if(no!=-1){
				err_no[n]=no;
				err_msg[n]=v;
				n++;
			}
		}
		err_max=n;
		pair=null;
	}

	/**
	 * Each line is stored as read, without comment stripping or trimming, and later matched as a
	 * substring of request URLs.
	 */
	private void GetUnauthConf(){
		String s;
		String contents="";
		String filename="unauth.conf";

		StringTokenizer line_token;

		contents=file.FileRead(filename);
		line_token=new StringTokenizer(contents,"\n");
		while(line_token.hasMoreTokens()){
			s=line_token.nextToken();
			url_unauth[url_unauth_max++]=s;
		}
		line_token=null;
	}

	/**
	 * Reads arrow= and deny= lines into the allow and deny prefix lists; other keys are ignored.
	 * Denials added at runtime are appended as deny= lines to this same file, so they are loaded
	 * again at the next start.
	 */
	private void GetHostsConf(){
		String contents="";
		String filename="hosts.conf";

		String s,k,v;
		StringTokenizer line_token;
		StringTokenizer pair;
		s="";
		k="";
		contents=file.FileRead(filename);
		line_token=new StringTokenizer(contents,"\n");
		while(line_token.hasMoreTokens()){
			s=line_token.nextToken();
			s=subs.Mid(s,0,(s+"#").indexOf("#")).trim();
			if(s.equals("")){
				continue;
			}

			pair=new StringTokenizer(s,"=");
			try {
				k=pair.nextToken();
				v=pair.nextToken();
			} catch (Exception e1) {
				v="";
			}
			pair=null;
			if(k.equals("arrow")){
				host_arrow[host_arrow_max++]=v;
			} else if(k.equals("deny")){
				host_deny[host_deny_max++]=v;
			}
		}
		pair=null;
	}

	/**
	 * Each line has the form type=ext1,ext2; one slot is stored per extension, e.g. "k=a,b" fills
	 * two slots that both hold type "k". Every non-empty line is expected to carry a value after
	 * '='.
	 */
	private void GetMimetypeConf(){
		String line;
		String contents="";
		String filename="mimetype.conf";

		String ext,s,k,v;
		StringTokenizer line_token;
		StringTokenizer pair;
		StringTokenizer ext_st;

		int n;

		ext="";
		k="";
		line="";
		n=0;
		contents=file.FileRead(filename);
		line_token=new StringTokenizer(contents,"\n");
		while(line_token.hasMoreTokens()){
			line=line_token.nextToken();
			s=subs.Mid(line,0,(line+"#").indexOf("#")).trim();
			if(s.equals("")){
				continue;
			}

			pair=new StringTokenizer(s,"=");
			k=pair.nextToken();
			v=pair.nextToken();
			pair=null;
			ext_st=new StringTokenizer(v,",");
			while(ext_st.hasMoreTokens()){
				ext=ext_st.nextToken();
				mime_type[n]=k;
				mime_ext[n]=ext;
				n++;
			}
			ext_st=null;
		}
		line_token=null;
		mime_max=n;
	}

	/**
	 * Only ignore= lines are used; each value is a client address prefix whose connections are
	 * kept out of the log file.
	 */
	private void GetLogConf(){
		String s,k,v;
		String contents="";
		String filename="log.conf";

		StringTokenizer line_token;
		StringTokenizer pair;

		s="";
		k="";
		contents=file.FileRead(filename);
		line_token=new StringTokenizer(contents,"\n");
		while(line_token.hasMoreTokens()){
			s=line_token.nextToken();
			s=subs.Mid(s,0,(s+"#").indexOf("#")).trim();
			if(s.equals("")){
				continue;
			}
			
			pair=new StringTokenizer(s,"=");
			k=pair.nextToken();
			v=pair.nextToken();
			pair=null;
			if(k.equals("ignore")){
				log_ignore[log_ignore_max++]=v;
			}
		}
		pair=null;
	}

	/**
	 * Each line is suffix=command; a line with no '=' registers the suffix with an empty command,
	 * which ExecCGI runs directly by its local path.
	 */
	private void GetCgiConf(){
		String s,k,cmd;
		String contents="";
		String filename="cgi.conf";

		StringTokenizer line_token;
		StringTokenizer pair;

		s="";
		k="";
		cmd="";

		contents=file.FileRead(filename);
		line_token=new StringTokenizer(contents,"\n");
		while(line_token.hasMoreTokens()){
			s=line_token.nextToken();
			s=subs.Mid(s,0,(s+"#").indexOf("#")).trim();
			if(s.equals("")){
				continue;
			}
			
			pair=new StringTokenizer(s,"=");
			try {
				k=pair.nextToken();
				cmd=pair.nextToken();
			} catch (Exception e) {
				cmd="";
			}
			pair=null;
			cgi_type[cgi_type_max]=k;
			cgi_cmd[cgi_type_max]=cmd;
			cgi_type_max++;
		}
		pair=null;
	}

	private void GetAuthentConf(){
		String s,k,v;
		String contents="";
		String filename="authent.conf";

		StringTokenizer line_token;
		StringTokenizer pair;

		s="";
		k="";
		contents=file.FileRead(filename);
		line_token=new StringTokenizer(contents,"\n");
		while(line_token.hasMoreTokens()){
			s=line_token.nextToken();
			s=subs.Mid(s,0,(s+"#").indexOf("#")).trim();
			if(s.equals("")){
				continue;
			}
			
			pair=new StringTokenizer(s,"=");
			try {
				k=pair.nextToken();
				v=pair.nextToken();
			} catch (Exception e) {
				v="";
			}
			pair=null;

			if(k.equals("userlist")){
				GetUserList(v);
			} else if(k.startsWith("level")){
				auth_path[auth_max]=v;
				// The text after the five letters of "level" is parsed as the level number.
				auth_level[auth_max]=Integer.parseInt(k.substring(5).trim());
				auth_max++;
			}
		}
		pair=null;
	}

	/**
	 * Each line is name,password,level; a line "listtype=hash" switches later lines to
	 * name,hash,level where the integer is already the String.hashCode of the password. Plain
	 * passwords are hashed on load, so both forms compare against the hash computed from an
	 * Authorization header. Incomplete lines throw inside the try and are dropped without
	 * advancing user_max.
	 */
	private void GetUserList(String filename){
		String s;
		String contents="";

		boolean hash;
		StringTokenizer line_token;
		StringTokenizer st;

		s="";
		hash=false;
		contents=file.FileRead(filename);
		line_token=new StringTokenizer(contents,"\n");
		while(line_token.hasMoreTokens()){
			s=line_token.nextToken();
			s=subs.Mid(s,0,(s+"#").indexOf("#")).trim();
			if(s.equals("listtype=hash")){
				hash=true;
				continue;
			} else {
				st=new StringTokenizer(s,",");
				try {
					user_name[user_max]=st.nextToken().trim();
					if(hash){
						user_hash[user_max]=Integer.parseInt(st.nextToken().trim());
					} else {
						user_hash[user_max]=st.nextToken().trim().hashCode();
					}
					user_level[user_max]=Integer.parseInt(st.nextToken().trim());
					user_max++;
				} catch (Exception e) {
				}
			}
		}
		st=null;
	}

	/**
	 * Serves one client: the constructor screens the address and starts the thread, run reads and
	 * parses the request, builds and sends the response, then logs. The request fields carry state
	 * between these steps, and a Timer calls timeout to end a stalled read.
	 */
	static class Connect extends Thread implements Timeout {
		
		/**
		 * Set while GetRequest or GetContent waits for bytes, null otherwise.
		 */
		private Timer timer;

		private WebServer server;
		/**
		 * True while a read loop may continue; timeout clears it to end the loop.
		 */
		private boolean RequestedFlag;
		private int cThreadID;
		private Socket socket;
		private boolean LogFlag;
		private String LogLineData;
		private String req_method;
		private String req_url;
		private String req_addr;
		private String req_cgi;
		private String req_http;
		private String req_host;
		private String req_path;
		/**
		 * Starts at 200 and is replaced by the first error found; later steps test it to skip
		 * work.
		 */
		private int req_status;
		private String req_comment;
		/**
		 * -1 when no Content-Length header was seen.
		 */
		private int req_contentlength;
		/**
		 * Level the path requires and level the client's credentials grant; both start at 0, so
		 * paths without an auth entry need no credentials, and a request is refused with 401 when
		 * the first exceeds the second.
		 */
		private int req_level;
		private int req_userlevel;
		private String ClientIP;

		public Connect(WebServer ref,int th_id,Socket sock){
			server=ref;
			RequestedFlag=false;
			socket=null;
			LogLineData="";
			req_method="";
			req_url="";
			req_addr="";
			req_cgi="";
			req_http="HTTP/1.0";
			req_host="";
			req_path="";
			req_status=200;
			req_comment="";
			req_contentlength=-1;
			req_level=0;
			req_userlevel=0;

			// InetAddress.toString gives host/address, with an empty host part when no name is
			// known, so configured prefixes are matched against that form.
			ClientIP=sock.getInetAddress().toString();
			
			boolean flag=false;
			
			/* Ignore Log */
			LogFlag=true;
			for(int i=0;i<server.log_ignore_max;i++){
				if(ClientIP.startsWith(server.log_ignore[i])){
					LogFlag=false;
					break;
				}
			}
			
			/* Deny IP */
			if(0<server.host_deny_max){
				for(int i=0;i<server.host_deny_max;i++){
					if((ClientIP+"/").startsWith(server.host_deny[i])){
						flag=true;
						break;
					}
				}
			}
			
			/* Arrow IP */
			if(0<server.host_arrow_max){
				// The allow check runs after the deny check and clears its result, so an arrow
				// prefix overrides a deny entry.
				for(int i=0;i<server.host_arrow_max;i++){
					if(ClientIP.startsWith(server.host_arrow[i])){
						flag=false;
						break;
					}
				}
			}
			// Only clients that are not denied get a thread; a denied socket is closed at once
			// with no response and no log line.
			if(!flag){

				Calendar today_date=Calendar.getInstance();
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd_HH:mm:ss");
				String nowtime=sdf.format(today_date.getTime());

				// Compares only the yyyy/MM/dd part, prints a notice the first time a new day is
				// seen, and records it in the shared olddate.
				if(!nowtime.substring(0, 10).equals(server.olddate.substring(0, 10))){
					System.out.println("date changed!!");
					System.out.println("newdate=["+nowtime.substring(0, 10)+"] olddate=["+server.olddate.substring(0, 10)+"]");
					server.olddate=nowtime;
				}

				cThreadID=th_id;
				// The log line starts with time and client; run appends status, method and URL.
				LogLineData=nowtime+" "+ClientIP+" ";
				socket=sock;
				this.start();
			} else {
				try {
					sock.close();
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Reads the header block, parses it, sends the response, then closes the streams and logs.
		 * On any exception the socket is closed and the partial log line is still written.
		 */
		public void run(){
			InputStream in;
			OutputStream out;
			String s="";
			String status="";

			try {
				in=socket.getInputStream();
				out=socket.getOutputStream();

				/* Read http request data from Client */
				s=GetRequest(in).trim();
				// A status other than 200 here can only be 408 or 413 from GetRequest; in debug
				// mode the raw data is appended to debug/log.txt.
				if(req_status!=200){
					if(server.conf_debug.equals("true")){
						server.file.FileAdd("debug/log.txt", LogLineData+Integer.toString(req_status)+"\n"+s+"\n");
					}
				}

				/* Analyze http request data */
				AnalyzeRequest(s);

				/* Send http data to Client */
				status=SendResponseData(s,in,out);

				// Create log data
				LogLineData=LogLineData+status+" ";
				// A request whose method was never parsed logs "-" in its place.
				if(req_method.equals("")){
					LogLineData=LogLineData+"- ";
				} else {
					LogLineData=LogLineData+req_method+" ";
				}
				LogLineData=LogLineData+req_url;

				// Disconnect connection
				out.close();
				in.close();
				socket.close();
			} catch (Exception e) {
				try {
					socket.close();
				} catch (Exception e1) {
				}
			}

			/* Output Log Data */
			LogDataOut(LogLineData);

			s=null;
		}

		/**
		 * Reads one byte at a time into a 4096-byte buffer, skipping CR, until two LF in a row end
		 * the header block. Filling the buffer first gives 413 and a timer expiry gives 408, each
		 * with a marker line appended for the debug log.
		 */
		private String GetRequest(InputStream in){
			String retmsg;
			
			byte[] buf;
			int d;
			int size;
			int i;
			
			retmsg="";
			size=4096;
			buf=new byte[size];
			i=0;
			// Set TimeOut checker
			timer=new Timer();
			timer.addListener(this);
			// The timer is armed with conf_timeout; if it fires, timeout clears RequestedFlag and
			// shuts the input, so read returns -1 and the loop exits.
			timer.start(Integer.parseInt(server.conf_timeout));
			RequestedFlag=true;
			while(RequestedFlag){
				try {
					d=in.read();
				} catch (Exception e) {
					d=-1;
				}
				// Skipping CR lets "\r\n\r\n" and "\n\n" both end the headers.
				if(d==0x0d){
					continue;
				}
				buf[i]=(byte)d;
				// E.g. "GET / HTTP/1.0\n\n" stops at i=15 and returns the first 15 bytes, the
				// request line plus one LF, which run trims.
				if(1<=i && buf[i-1]==0x0a && buf[i]==0x0a){
					retmsg=new String(buf,0,i);
					timer.stop();
					timer=null;
					break;
				} else if (size<=++i){
					req_url="-";
					req_status=413;
					retmsg=new String(buf,0,i);
					retmsg=retmsg+"\nlengthout";
					timer.stop();
					timer=null;
					break;
				}
			}
			// Reached only when the timer fired; the bytes received so far are kept for the debug
			// log.
			if(!RequestedFlag){
				req_status=408;
				retmsg=new String(buf,0,i);
				retmsg=retmsg+"\ntimeout";
			}
			if(server.conf_debug.equals("true")){
				System.out.println(i+" bytes data received.");
				System.out.println("retmsg=["+retmsg+"]");
			}
			return retmsg;
		}

		/**
		 * Reads exactly len bytes of the request body under the same timer as GetRequest.
		 * RequestedFlag is left true by a completed header read, so the loop runs; a timeout gives
		 * 408 and the bytes read so far.
		 */
		private String GetContent(InputStream in,int len){
			String retmsg;
			byte[] buf;
			int d;
			int size;
			int i;

			retmsg="";
			size=len;
			buf=new byte[size];
			i=0;
			// Set TimeOut checker
			timer=new Timer();
			timer.addListener(this);
			timer.start(Integer.parseInt(server.conf_timeout));
			while(RequestedFlag){
				try {
					d=in.read();
				} catch (Exception e) {
					d=-1;
				}
				buf[i]=(byte)d;
				if(size<=++i){
					retmsg=new String(buf,0,i);
					timer.stop();
					timer=null;
					break;
				}
			}
			if(!RequestedFlag){
				req_status=408;
				retmsg=new String(buf,0,i);
				retmsg=retmsg+"\ntimeout";
			}
			return retmsg;
		}

		/**
		 * Parses only when the header read succeeded: the first line gives method, URL and
		 * version, and later lines may set host, content length and user level. The URL is then
		 * checked against the version's host rules and, if all passes, split at the first '?'; any
		 * error leaves req_addr empty, which SendResponseData answers with 405 unless an earlier
		 * check applies.
		 */
		private void AnalyzeRequest(String s){
			char[] f;
			String ff;
			String sss;
			StringTokenizer a;
			StringTokenizer b;

			boolean err;
			int n;

			err=false;
			if(req_status==200){
				a=new StringTokenizer(s,"\n");
				s=a.nextToken();
				b=new StringTokenizer(s," ");
				req_method=b.nextToken();

				// A request line with only a method, e.g. "OPTIONS", keeps URL "*" and HTTP/1.0.
				req_http="HTTP/1.0";
				req_url="*";
				if(b.hasMoreTokens()){
					s=b.nextToken();
					// The second word is the version if it starts with HTTP, else the URL passed
					// through decodeUri; a third word must then be the version or the request is
					// an error.
					if(s.startsWith("HTTP")){
						req_http=s;
					} else {
						req_url=server.code.decodeUri(s);
					}
					if(b.hasMoreTokens()){
						s=b.nextToken();
						if(s.startsWith("HTTP")){
							req_http=s;
						} else {
							err=true;
						}
					}
				}
				b=null;
				if(!err){
					while(a.hasMoreTokens()){
						s=a.nextToken();
						// A Host line with more than one value after "Host:" is an error, e.g.
						// "Host: a b".
						if(s.startsWith("Host: ")){
							b=new StringTokenizer(s," ");
							if(b.hasMoreTokens()){
								s=b.nextToken();
							}
							if(b.hasMoreTokens()){
								req_host=b.nextToken();
							}
							if(b.hasMoreTokens()){
								err=true;
								break;
							}
							b=null;
						} else if(s.startsWith("Content-Length: ")){
							// substring(16) skips "Content-Length: "; header names are matched
							// case-sensitively.
							req_contentlength=Integer.parseInt(s.substring(16));
						} else if(s.startsWith("Authorization: Basic ")){
							// 21 is the length of "Authorization: Basic "; the rest is decoded
							// into a 100-char buffer, the parts SelectData picks at index 0 and 1
							// around ':' are the user and password, and the password's hashCode
							// must equal the stored hash.
							s=s.substring(21);
							f=new char[100];
							n=server.code.DecodeBase64(s.toCharArray(),s.length(),f);
							ff="";
							for(int i=0;i<n;i++){
								ff=ff+f[i];
							}
							s=server.subs.SelectData(0, ff, ":");
							n=server.subs.SelectData(1, ff, ":").hashCode();
							for(int i=0;i<server.user_max;i++){
								if(server.user_name[i].equals(s)){
									if(server.user_hash[i]==n){
										req_userlevel=server.user_level[i];
										break;
									}
								}
							}
						}
					}
				}
				a=null;
				// HTTP/1.1 and 1.2 need a relative URL plus a Host equal to a configured hostname,
				// alone or with ":" and conf_port; e.g. hostname "web" with port 8080 accepts both
				// "web" and "web:8080".
				if(req_http.equals("HTTP/1.1") || req_http.equals("HTTP/1.2")){
					if(!req_url.startsWith("http://") && !req_host.equals("")){
						int d=-1;
						for(int i=0;i<server.hostname_max;i++){
							if(req_host.equals(server.hostname[i]) || req_host.equals(server.hostname[i]+":"+server.conf_port)){
								d=i;
								break;
							}
						}
						if(d==-1){
							err=true;
						}
					} else {
						// absolute URL or no host name
						err=true;
					}
				} else if(req_http.equals("HTTP/1.0")){
					// For HTTP/1.0 a relative URL still needs req_host to equal a configured
					// hostname.
					if(!req_url.startsWith("http://")){
						int d=-1;
						for(int i=0;i<server.hostname_max;i++){
							if(req_host.equals(server.hostname[i]) || req_host.equals(server.hostname[i]+":"+server.conf_port)){
								d=i;
								break;
							}
						}
						if(d==-1){
							err=true;
						}
					} else {
						b=new StringTokenizer(req_url,"/");
						if(2<b.countTokens() && req_url.endsWith("/")){
							sss="/";
						} else {
							sss="";
						}
						s=b.nextToken();
						req_host=b.nextToken();
						s="";
						while(b.hasMoreTokens()){
							if(!s.equals("")){
								s=s+"/";
							}
							s=s+b.nextToken();
						}
						b=null;
						s="/"+s;
						if(!s.endsWith("/")){
							s=s+sss;
						}
						req_url=s;
					}
				}
				if(!err){
					// E.g. "/cgi/x.pl?a=1" gives req_addr "/cgi/x.pl" and req_cgi "a=1".
					n=req_url.indexOf("?");
					if(-1<n){
						req_addr=req_url.substring(0, n);
						req_cgi=req_url.substring(n+1);
					} else {
						req_addr=req_url;
						req_cgi="";
					}
				}
			}
		}

		/**
		 * Decides the final status and request type, then writes the response; reqType is 0 for
		 * "*", 1 for a file, 2 for a directory and 3 for a CGI suffix. A 200 result branches on
		 * method, and any other status ends with an error header plus the ErrorOut body. Returns
		 * the final status as text for the log.
		 */
		private String SendResponseData(String s,InputStream in,OutputStream out){
			String sss;
			byte[] buf;
			File file;
			FileInputStream fis;

			int reqType;
			int fileType;
			boolean contextFlag;
			boolean indexFlag;
			boolean denyflag;
			boolean authflag;

			contextFlag=false;
			indexFlag=false;
	
			authflag=false;
			reqType=0;
			denyflag=false;

			buf=new byte[1024];
			fis=null;
			// The decoded header text is what TRACE echoes and what error prints show.
			s=server.code.decodeUri(s);
			try {

				// After a timeout nothing is checked and the 408 goes straight to the error
				// response.
				if(req_status!=408){
					// Check Host
					if(0<server.url_unauth_max){
						for(int i=0;i<server.url_unauth_max;i++){
							if(0<=req_url.indexOf(server.url_unauth[i])){
								authflag=true;
								break;
							}
						}
					}
					if(authflag){
						if(0<server.host_arrow_max){
							for(int i=0;i<server.host_arrow_max;i++){
								if(ClientIP.startsWith(server.host_arrow[i])){
									authflag=false;
									break;
								}
							}
						}
					}
					if(authflag){
						// The lock on the server stops two connections from appending to host_deny
						// and hosts.conf at once; an address already denied is not added again.
						synchronized(server){
							if(0<server.host_deny_max){
								for(int i=0;i<server.host_deny_max;i++){
									if((ClientIP+"/").startsWith(server.host_deny[i])){
										denyflag=true;
										break;
									}
								}
							}
							if(!denyflag){
								LogDataOut("deny="+ClientIP);
								server.file.FileAdd("hosts.conf", "deny="+ClientIP+"/\n");
								server.host_deny[server.host_deny_max++]=ClientIP+"/";
							}
						}
						// req_level is still 0 here, so this 401 goes out without a
						// WWW-Authenticate header.
						req_status=401;
					} else if(req_status==413){
						// request too long; no further processing
					} else if(0<=req_url.indexOf("..")){
						// Any ".." in the URL is answered with 403.
						req_status=403;
					} else {

						/* Set authent level */
						for(int i=0;i<server.auth_max;i++){
							// Appending "/" lets an auth path "/private/" also cover the bare
							// address "/private"; the first matching entry in file order wins.
							if((req_addr+"/").startsWith(server.auth_path[i])){
								req_level=server.auth_level[i];
								break;
							}
						}

						// A URL ending in '/' is a directory; otherwise a CGI suffix makes it 3,
						// else a plain file.
						if(req_url.equals("*")){
							reqType=0;
						} else if(!req_url.endsWith("/")){
							for(int i=0;i<server.cgi_type_max;i++){
								if(req_addr.endsWith(server.cgi_type[i])){
									reqType=3;
									break;
								}	
							}
							if(reqType!=3){
								reqType=1;
							}
						} else {
							reqType=2;
						}

						if(req_addr.equals("")){
							req_status=405;
						} else {
							// The address is appended to webroot unless an alias prefix matches,
							// e.g. alias "/x;/data/x" maps "/x/a.txt" to "/data/x/a.txt".
							req_path=server.conf_webroot+req_addr;
							if(0<server.alias_max){
								for(int i=0;i<server.alias_max;i++){
									if(req_addr.startsWith(server.alias_req[i])){
										req_path=server.alias_path[i];
										req_path=req_path+req_addr.substring(server.alias_req[i].length());
										break;
									}
								}
							}

							if(reqType==0){
								// The "*" target is refused only for GET and HEAD; other methods
								// such as OPTIONS keep 200.
								if(req_method.equals("GET") || req_method.equals("HEAD")){
									req_status=405;
								}
							} else if(reqType==1 || reqType==3){
								// FileType 0 is treated as missing and 2 as a directory; a
								// directory asked for without a trailing slash becomes a directory
								// request with a slash added to path, address and URL.
								fileType=server.file.FileType(req_path);
								if(fileType==0){
									contextFlag=false;
									req_status=404;
								} else {
									contextFlag=true;
									if(fileType==2){
										reqType=2;
										req_path=req_path+"/";
										req_addr=req_addr+"/";
										req_url=req_url+"/";
									}
								}
							}

							// A directory is served by its default file if present; otherwise it
							// is listed when filelist is "true" or refused with 403.
							if(reqType==2){
								if(server.file.FileExist(req_path+server.conf_default)){
									reqType=1;
									req_path=req_path+server.conf_default;
									contextFlag=true;
								} else if(server.file.FileExist(req_path)){
									if(server.conf_filelist.equals("true")){
										contextFlag=true;
										indexFlag=true;
									} else {
										contextFlag=true;
										req_status=403;
									} 
								} else {
									contextFlag=false;
									req_status=404;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// An exception while routing prints the request and keeps whatever status was set
				// so far.
				System.out.println("req=["+s+"]");
				e.printStackTrace();
			}

			/* authorization check */
			if(req_status==200){
				if(req_userlevel<req_level){
					req_status=401;
				}
			}

			sss=MakeHeadder(req_http,req_status);
			if(req_status==200){
				if(req_method.equals("OPTIONS")){
					sss=sss+"Public: OPTIONS, TRACE, GET, HEAD, POST\r\n";
					sss=sss+"Allow: OPTIONS, TRACE, GET, HEAD, POST\r\n";
					sss=sss+"\r\n";
					try {
						out.write(sss.getBytes());
						out.flush();
					} catch (Exception e) {
						System.out.println("OPTIONS Error");
						System.out.println(s);
						e.printStackTrace();
					}
				} else if(req_method.equals("TRACE")){
					sss=sss+"Content-Type: message/http\r\n";
					sss=sss+"\r\n";
					StringTokenizer sst;
					sst=new StringTokenizer(s,"\n");
					while(sst.hasMoreTokens()){
						sss=sss+sst.nextToken()+"\r\n";
					}
					sst=null;
					try {
						out.write(sss.getBytes());
						out.flush();
					} catch (Exception e) {
						System.out.println("TRACE Error");
						System.out.println(s);
						e.printStackTrace();
					}
				} else if(req_method.equals("POST")){
					// POST runs only for CGI targets with a Content-Length; the body is read from
					// the same stream and passed on as the parameter string, and any other POST is
					// answered 204.
					if(reqType==3 && 0<=req_contentlength){
						contextFlag=false;
						String content=(0<req_contentlength)?GetContent(in,req_contentlength):"";
						if(server.conf_debug.equals("true")){
							System.out.println("POST:len="+req_contentlength);
							System.out.println("Content=["+content+"]");
						}
						try {
							if(server.conf_execcgi.equals("true")){
								// Only the status line and fixed headers go out first, so the CGI
								// output must supply its own headers and blank line.
								out.write(sss.getBytes());
								ExecCGI(out,req_path,content);
							} else {
								sss=sss+"Content-Type: text/html\r\n";
								sss=sss+"\r\n";
								sss=sss+"<h3>This server didn't allow for execute CGI.</h3>\r\n";
								out.write(sss.getBytes());
							}
						} catch (Exception e) {
							System.out.println("GET/HEAD -3 Error");
							System.out.println(s);
							e.printStackTrace();
						}
					} else {
						req_status=204;
						sss=MakeHeadder(req_http,req_status);
					}
				} else if(req_method.equals("GET") || req_method.equals("HEAD")){
					if(reqType==1){
						sss=sss+"Content-Type: "+AnalyzeMimeType(req_path)+"\r\n";
						// HEAD sends these same headers, including the length, without the body.
						sss=sss+"Content-length: "+Integer.toString(server.file.FileSize(req_path))+"\r\n";
						sss=sss+"\r\n";
						try {
							out.write(sss.getBytes());
							if(req_method.equals("GET")){
								file=new File(req_path);
								fis=new FileInputStream(file);
								int readByte;
								while(true){
									readByte=fis.read(buf);
									if(readByte==-1){
										break;
									} else {
										out.write(buf,0,readByte);
									}
								}
								fis.close();
								fis=null;
								file=null;
							}
							out.flush();
						} catch (Exception e) {
							// On a read or write failure the file stream is closed if it was
							// opened and the log line is marked " -terminated".
							try {
								fis.close();
							} catch (Exception e1) {
							}
							req_comment=req_comment+" -terminated";
						}
					} else if(reqType==2){
						sss=sss+"Content-Type: text/html\r\n";
						sss=sss+"\r\n";
						try {
							if(req_method.equals("GET")){
								// The listing body is built only for GET; HEAD gets the headers
								// alone.
								sss=sss+MakeFileList(req_path,req_addr);
							}
							out.write(sss.getBytes());
							out.flush();
						} catch (Exception e) {
							System.out.println("GET/HEAD -2 Error");
							System.out.println(s);
							e.printStackTrace();
						}
					} else if(reqType==3){
						try {
							// GET passes the query string as the parameter; HEAD gets headers and
							// a blank line only.
							if(req_method.equals("GET")){
								if(server.conf_execcgi.equals("true")){
									out.write(sss.getBytes());
									ExecCGI(out,req_path,req_cgi);
								} else {
									sss=sss+"Content-Type: text/html\r\n";
									sss=sss+"\r\n";
									sss=sss+"<h3>This server didn't allow for execute CGI.</h3>\r\n";
									out.write(sss.getBytes());
								}
							} else {
								sss=sss+"\r\n";
								out.write(sss.getBytes());
							}
							out.flush();
						} catch (Exception e) {
							System.out.println("GET/HEAD -3 Error");
							System.out.println(s);
							e.printStackTrace();
						}
					} else {
						System.out.println("GET/HEAD type Error : type="+reqType);
						System.out.println(s);
					}
				} else {
					// Methods other than OPTIONS, TRACE, POST, GET and HEAD are answered 405.
					req_status=405;
					sss=MakeHeadder(req_http,req_status);
				}
			}
			if(req_status!=200){
				// WWW-Authenticate is added only when the 401 came from the level check, prompting
				// the client for Basic credentials.
				if(req_status==401){
					if(req_userlevel<req_level){
						sss=sss+"WWW-Authenticate: Basic realm= \"Hidden directory\"\r\n";
					}
				}
				sss=sss+"Content-Type: text/html\r\n";
				sss=sss+"\r\n";
				sss=sss+ErrorOut(req_status);
				try {
					out.write(sss.getBytes());
					out.flush();
				} catch (Exception e) {
				}
			}
			buf=null;
			sss=null;
			return Integer.toString(req_status);
		}

		/* Timeout callback: stops waiting for request data. */

		public void timeout(){
			// Shutting down input makes the blocked read return end of stream, so the read loop
			// sees the cleared flag and exits.
			RequestedFlag=false;
			try {
				socket.shutdownInput();
			} catch (Exception e) {
			}
			if(timer!=null){
				timer.stop();
				timer=null;
			}
		}

		/**
		 * Prints to the console when monitoring is on, whatever log_ignore says, and appends to
		 * the log file only for clients not ignored and when a log file name is set; req_comment
		 * is appended in both.
		 */
		private void LogDataOut(String line){
			if(server.conf_monitor.equals("true")){
				System.out.println(line+req_comment);
			}
			if(LogFlag){
				if(0<server.conf_logfile.length()){
					server.file.FileAdd(server.conf_logfile, line+req_comment+"\n");
				}
			}
		}
		
		/**
		 * Builds an HTML table from the FileSort of FileSearch(path), whose lines are
		 * name,size,time; names ending in '/' show as directories and size "-1" as blank. Links
		 * are dir plus name, so dir is expected to end in '/', which SendResponseData ensures for
		 * directory requests.
		 */
		private String MakeFileList(String path,String dir){

			String unsorted;
			String sorted;
			String html;
			String s1,s2;
			String bgcolor0="#cfcfcf";
			String bgcolor1="#efefef";
			String bgcolor2="#efefef";
			StringTokenizer st;
			StringTokenizer st1;
			int flag;

			sorted="";
			unsorted="";
			flag=0;

			unsorted=server.file.FileSearch(path);
			sorted=server.file.FileSort(unsorted);

			html="<html>\n";
			html=html+"<head>\n";
			html=html+"<title>"+dir+"</title>\n";
			html=html+"</head>\n";
			html=html+"<body bgcolor=\"white\">\n";
			html=html+"<h3><b>"+dir+"</b></h3>\n";
			html=html+"<table border=\"0\">\n";
			html=html+"<tr bgcolor=\""+bgcolor0+"\"><th>File Name</th><th>Size(Bytes)</th><th>Last Modified</th></tr>\n";
			html=html+"<tr bgcolor=\""+bgcolor1+"\"><td><a href=\"../\">../</a></td><td>&lt;dir&gt;</td><td></td></tr>\n";
			st=new StringTokenizer(sorted,"\n");
			while(st.hasMoreTokens()){
				unsorted=st.nextToken();
				st1=new StringTokenizer(unsorted,",");
				unsorted=st1.nextToken();		// name
				s1=st1.nextToken();			// size
				s2=st1.nextToken();			// time

				if(flag%2==0){
					html=html+"<tr bgcolor=\""+bgcolor2+"\">";
				} else {
					html=html+"<tr bgcolor=\""+bgcolor1+"\">";
				}
				flag++;
				html=html+"<td><a href=\""+dir+unsorted+"\">"+unsorted+"</a></td>";

				if(unsorted.endsWith("/")){
					html=html+"<td>&lt;dir&gt;</td>";
				} else if (s1.equals("-1")){
					html=html+"<td></td>";
				} else {
					html=html+"<td align=\"right\">"+s1+"</td>";
				}
				html=html+"<td>"+s2+"</td></tr>\n";

				s1=null;
				s2=null;
			}
			st=null;
			html=html+"</table>\n";
			html=html+"</body>\n";
			html=html+"</html>\n";
			return html;
		}

		/**
		 * Uses the page configured for the status from err_dir; if none is configured or the read
		 * comes back empty, a plain line such as "Error 404" is sent.
		 */
		private String ErrorOut(int status){
			String errorout;
			
			errorout="";
			if(0<server.err_max){
				for(int i=0;i<server.err_max;i++){
					if(server.err_no[i]==status){
						errorout=server.file.FileRead(server.err_dir+server.err_msg[i]);
						break;
					}
				}
			}
			if(errorout.equals("")){
				errorout="Error "+Integer.toString(status)+"\r\n";
			}
			return errorout;
		}

		/**
		 * The first configured extension the path ends with wins, so the order in mimetype.conf
		 * matters when one extension is a suffix of another; unknown files get
		 * application/octet-stream.
		 */
		private String AnalyzeMimeType(String filepath){
			String mimetype;
			int types;

			mimetype="";
			types=-1;
			for(int i=0;i<server.mime_max;i++){
				if(filepath.endsWith(server.mime_ext[i])){
					types=i;
					break;
				}
			}
			if(types==-1){
				mimetype="application/octet-stream";
			} else {
				mimetype=server.mime_type[types];
			}
			return mimetype;
		}
	
		/**
		 * Builds the status line plus Server and Connection: close headers, without the blank
		 * line, so callers can append more headers; a status not listed gives code "000".
		 */
		private String MakeHeadder(String version,int status){
			String s;

			s="";
			if(status==200){
				s=version+" 200 OK\r\n";
			} else if(status==400){
				s=version+" 400 Bad Request\r\n";
			} else if(status==401){
				s=version+" 401 Unauthorized\r\n";
			} else if(status==403){
				s=version+" 403 Forbidden\r\n";
			} else if(status==404){
				s=version+" 404 Not Found\r\n";
			} else if(status==405){
				s=version+" 405 Method Not Allowed\r\n";
			} else if(status==204){
				s=version+" 204 No Content\r\n";
			} else if(status==408){
				s=version+" 408 Request Timeout\r\n";
			} else if(status==413){
				s=version+" 413 Request Entity Too Large\r\n";
			} else {
				s=version+" 000 \r\n";
			}
			s=s+"Server: "+server.gServerName+"\r\n";
			s=s+"Connection: close\r\n";
			return s;
		}
		
		/**
		 * Splits the mapped path into directory, base name and extension, e.g. "/w/cgi/t.pl" gives
		 * "/w/cgi", "t" and "pl", then finds the cgi.conf entry whose type equals the extension.
		 * It builds a command from that entry, runs it with the directory as working directory,
		 * and copies its standard output to the client after the already-sent status line.
		 */
		private void ExecCGI(OutputStream out,String cgis,String param){
			String retmsg;
			String addr;
			String s1;
			String path;
			String localpath;
			String extention;
			String cmdarg;
			String [] envs;
			byte[] buf;
			
			int func;

			retmsg="";
			addr="";
			path="";
			localpath="";
			s1="";
			cmdarg=null;
			buf=new byte[1024];
			
			int i,j;
			i=cgis.lastIndexOf(".");
			j=cgis.lastIndexOf("/");
			path=cgis.substring(0, j);
			addr=cgis.substring(j+1, i);
			extention=cgis.substring(i+1, cgis.length());
			if(server.conf_debug.equals("true")){
				System.out.println("path ="+"["+path+"]");
				System.out.println("cmd  ="+"["+addr+"]");
				System.out.println("ext  ="+"["+extention+"]");
				System.out.println("param="+"["+param+"]");
			}

			func=-1;
			for(i=0;i<server.cgi_type_max;i++){
				if(server.cgi_type[i].equals(extention)){
					func=i;
					break;
				}
			}
			// No entry matches: a 400 body follows the status line already written.
			if(func==-1){
				retmsg="Content-Type: text/html\r\n";
				retmsg=retmsg+"\r\n";
				retmsg=retmsg+"<h3>Error 400 Bad Request</h3>\r\n";
				try {
					out.write(retmsg.getBytes());
				} catch (Exception e) {
				}
			} else {
				// convert the path to the platform's separator
				for(j=0;j<path.length();j++){
					s1=path.substring(j, j+1);
					if(s1.equals("/")){
						s1=File.separator;
					}
					localpath=localpath+s1;
				}
				// For class, jar, pl and cgi the script is named relative to the working
				// directory; other types use the full local path, with or without a command in
				// front.
				if(extention.equals("class")){
					s1=server.cgi_cmd[func]+" "+addr;
				} else if(extention.equals("jar")){
					s1=server.cgi_cmd[func]+" -jar "+addr+"."+extention;
				} else if(extention.equals("pl")){
					s1=server.cgi_cmd[func]+" "+addr+"."+extention;
				} else if(extention.equals("cgi")){
					s1=server.cgi_cmd[func]+" "+addr+"."+extention;
				} else if(!server.cgi_cmd[func].equals("")){
					s1=server.cgi_cmd[func]+" "+localpath+File.separator+addr;
				} else {
					s1=localpath+File.separator+addr;
				}
				
				// A param containing '=' becomes QUERY_STRING, plus CONTENT_LENGTH for POST;
				// otherwise it is one extra argument. A null envs makes the child inherit the
				// server's environment, while an array replaces it with only these variables.
				if(!param.equals("")){
					if(param.indexOf("=")!=-1){
						if(0<=req_contentlength){
							envs=new String[2];
							envs[0]="CONTENT_LENGTH="+Integer.toString(req_contentlength);
							envs[1]="QUERY_STRING="+param;
						} else {
							envs=new String[1];
							envs[0]="QUERY_STRING="+param;
						}
					} else {
						envs=null;
						cmdarg=param;
					}
				} else {
					envs=null;
				}

				boolean flag;
				int read;

				try {
					File dir=new File(path);
					// The command is split on whitespace into the argument array, with the plain
					// parameter appended as the last argument.
					StringTokenizer cmdst=new StringTokenizer(s1);
					String[] cmdarray=new String[cmdst.countTokens()+(cmdarg==null?0:1)];
					int n=0;
					while(cmdst.hasMoreTokens()){
						cmdarray[n++]=cmdst.nextToken();
					}
					if(cmdarg!=null){
						cmdarray[n]=cmdarg;
					}
					// Only standard output is copied to the client, until end of stream.
					InputStream in=Runtime.getRuntime().exec(cmdarray,envs,dir).getInputStream();
					flag=true;
					while(flag){
						read=in.read(buf);
						if(read==-1){
							flag=false;
							break;
						} else {
							out.write(buf,0,read);
						}
					}
					in.close();
					in=null;
				} catch (Exception e) {
					// A failure to start or read the command marks the log line and sends a 500
					// body.
					req_comment=req_comment+" -terminated";
					try {
						out.write("Content-Type: text/html\r\n\r\n<h3>Error 500 Internal Server Error</h3>\r\n".getBytes());
					} catch (Exception e1) {
					}
				}
			}

			retmsg=null;
			addr=null;
			envs=null;
		}
		
	}
}
