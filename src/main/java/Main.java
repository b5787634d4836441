/*
 * Starts the MIDlet: the constructor stores itself in Main.main, shows a new GameCanvas and runs
 * that canvas on its own thread, reading the MIDlet-Version property just before the thread
 * starts. gotoURL hands a link to the platform and prints any exception.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main
extends MIDlet
{
    public Display dis;
    public static Main main;
    public static GameCanvas mc;
    public static String about;
    public static String GMG = null;
    
    public Main()
    {
        super();
	Main.main = this;
        this.dis = Display.getDisplay(this);
        Main.mc = new GameCanvas();
	this.dis.setCurrent(Main.mc);
	Thread thread = new Thread(Main.mc);
	Main.about = Main.main.getAppProperty("MIDlet-Version");
	thread.start();
    }
    
    public void destroyApp(boolean unconditional)
    {
        this.notifyDestroyed();
    }
    
    protected void pauseApp() {}
    
    protected void startApp() {}
    
    public void gotoURL(String url)
    {
        try
        {
		this.platformRequest(url);
	}
        catch (Exception e)
        {
		e.printStackTrace();
	}
    }
    
    public static void Fake(Exception e)
    {
        e.toString();
    }
}
