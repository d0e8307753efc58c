/**
 * Runs a thread that calls the listener every Limit milliseconds until stop or another start;
 * addListener has to come before start, which rejects a null listener or a limit under one
 * millisecond.
 */
public class Timer implements Runnable{
	private volatile Thread		t;
	private volatile boolean	ThreadFlag = false;
	private Timeout		timeout = null;
	private int			Limit = 0;

	public void addListener ( Timeout c ){ timeout = c; }

	public void start( int limit ){

		if ( limit <= 0 ) throw new RuntimeException( "TimerLimit<=0ms" );
		if ( timeout == null ) throw new RuntimeException( "NoTimeoutListener" );
		t = new Thread( this );
		ThreadFlag = true;
		Limit = limit;
		t.start();
	}

	public void stop(){ ThreadFlag = false; }

	public void run(){
		// A thread that a later start has replaced ends without a call.
		while ( ThreadFlag && t == Thread.currentThread() ){
			try{ Thread.sleep( Limit ); }catch( Exception e ){}
			// Checked again after the sleep so that a stop during it skips the call.
			if ( ThreadFlag && t == Thread.currentThread() ) Timeout();
		}
		if ( t == Thread.currentThread() ) t = null;
	}

	private void Timeout(){
		timeout.timeout();
	}
}
