import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Rock extends MIDlet {
  public static Display display = null;
  public static Rock instance = null;
  public static GameCanvas canvas=null;
  /** Carga el display, el objeto Rock y luego el Canvas de juego **/
  public void startApp() {
    // A second startApp, for example after a pause, keeps the existing canvas and thread.
    if( display != null )
      return;
    display = Display.getDisplay(this);
    instance = this;
    canvas = new GameCanvas( this );
    display.setCurrent( canvas );
    // Runs canvas.gameLoop on its own thread so startApp can return; an exception from it is
    // printed, and the next startApp starts the game again.
    new Thread() {
      public void run(){
        try{
          canvas.gameLoop();
        } catch( Exception e ) {
          e.printStackTrace();
          display = null;
        }
      }    
    }.start();
  } 
  
  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {}
  
  public static Rock getInstance(){
    return instance;
  }
  
}
