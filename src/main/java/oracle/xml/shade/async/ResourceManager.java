/*
 * Counting permits: getResource blocks until one of the initial permits is free and takes it,
 * releaseResource returns one and wakes the waiters, and activeFound reports whether any permit is
 * currently taken.
 */
package oracle.xml.shade.async;

public class ResourceManager{

	private volatile int size;
	private final int initsize;

	public ResourceManager(int size){
		this.size = size;
		this.initsize = size;
	
	}
	
	public synchronized void getResource(){
		if (size <0) throw new RuntimeException();
		while(size<=0)
		{
			try{wait();
			}catch(InterruptedException ignore){ throw new RuntimeException(ignore); }
			
		}
		size--;
	}
	
	public synchronized void releaseResource(){
		if (size>=initsize) throw new RuntimeException();
		size++;
		notifyAll();
	}
	
	public synchronized boolean activeFound(){
		if (size<initsize) return true;
		else return false;
	}

	public void sleep(int time){
		try{
			Thread.sleep(time);
		}
		catch(Exception e){}
	}
	


}
