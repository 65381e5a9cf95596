/*
 * Tries one TCP connection on a worker thread, recording success and flagging completion for
 * callers polling the getters.
 */
package zenrafen;

import net.TCPClient;

import tfcomp.utils.TFCompException;

public class IPSearchRunner implements Runnable {

  private String m_ip;
  private int m_port;
  private boolean m_done;
  private boolean m_connected;

  public IPSearchRunner(String ip, int port) {
    m_ip = ip;
    m_port = port;
  }
  public boolean isCompleted(){
      return m_done;
  }
  public boolean isConnected(){
     return m_connected;
  }

  public void run() {
    try {
        TCPClient client=new TCPClient(m_ip,m_port);
        // Stays false when construction or connect throws.
        m_connected=client.connect();
    }catch (TFCompException tfc){
        tfc.printStackTrace();
    }catch (Exception e){
        e.printStackTrace();
    }finally {
        // Runs on every outcome, so isCompleted turns true even after a failure.
        m_done=true;
    }
  }
}
