/*
 * Drains a printer's input stream on its own thread. It reads one byte at a time and prints each
 * value to standard output until the stream ends, an I/O error occurs or a stop is requested.
 */
package cz.caltara.print;

import java.io.IOException;
import java.io.InputStream;

// Thread for listening to the bluetooth printer response
public class ListenerThread extends Thread
{

    private volatile boolean stopWorker = false;
    InputStream mmInputStream;

    public ListenerThread(InputStream in)
    {
        this.mmInputStream = in;
    }

    public void stopWorker()
    {
        stopWorker = true;
    }

    @Override
    public void run()
    {
        try
        {
            while (true)
            {
                int bytes = mmInputStream.read();
                if (bytes == -1) break;
                // The stop flag is checked only after read returns, so a blocked read keeps the
                // thread alive until another byte arrives or the stream ends.
                if (stopWorker) break;

                System.out.println(bytes);

            }
        } catch (IOException e)
        {
            stopWorker = true;
        }
    }

}
