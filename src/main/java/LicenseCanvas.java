/*
 * Shows a full-screen canvas with one status message and asks a server over HTTP GET whether the
 * game may run. The constructor stores the query values and passes the canvas to the midlet for
 * display. validateLicense builds the request from those fields, shows progress through
 * showMessage, and reads a short reply whose first byte decides the result. Failed or unrecognised
 * replies are retried, and the method gives up after the third failed attempt.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 
 * license confirm Canvas
 * 
 */
public final class LicenseCanvas extends Canvas
{
    public int width;
    public int height;
    public String message;
    /**
     * Static and shared by every instance, so each new canvas replaces the midlet reference held
     * by earlier ones.
     */
    public static GameMidlet callback;

    public LicenseCanvas(String url, int gid, byte cid, String uid,
            String version, GameMidlet callback)
    {

        strURL = url;
        this.gid = gid;
        this.cid = cid;
        this.uid = uid;
        this.version = version;

        LicenseCanvas.callback = callback;

        // Dimensions are read after switching to full-screen mode so that they cover the whole
        // display, and sizeChanged keeps them current afterwards.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        message = "";

        // Show this canvas
        LicenseCanvas.callback.showScreen(this);
    }

    public final void showNotify()
    {
    }

    public String strURL;
    public int gid;
    public byte cid;
    public String uid;
    public String version;

    /**
     * Validates the license with the server. Returns the status digit or error
     * code sent by the server, or -1 when validation fails.
     */
    public final int validateLicense()
    {
        HttpConnection con = null;
        InputStream in = null;
        int un6data = 0;

        // The loop ends only through a return, and tryCount counts failed attempts, so the third
        // failure returns -1.
        for (int tryCount = 0; true;)
        {
            try
            {
                if (version.equals("128"))
                {
                    showMessage("Validating Demo...");
                }
                else
                {
                    showMessage("Validating License...");
                }
                // With gid 5, cid 2, uid "u" and version "128", the query string is
                // "?uid=u&cid=2&gid=5&ver=128".
                con = (HttpConnection) Connector.open(strURL + "?uid=" + uid
                        + "&cid=" + cid + "&gid=" + gid + "&ver=" + version);
                con.setRequestMethod(HttpConnection.GET);
                con.setRequestProperty("User-Agent",
                        "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                con.setRequestProperty("Content-Type",
                        "application/octet-stream");
                con.setRequestProperty("Connection", "close");

                if (version.equals("128"))
                {
                    showMessage("Validating Demo...");
                }
                else
                {
                    showMessage("Validating License...");
                }
                int status = con.getResponseCode();

                if (status == HttpConnection.HTTP_OK)
                {
                    // Get the processed response data.
                    in = con.openInputStream();

                    byte[] resp = new byte[6];

                    // A single read may fill fewer than six bytes, and any unfilled bytes stay
                    // zero.
                    in.read(resp);
                    switch (resp[0])
                    {
                    case 49: // '1'
                    case 48: // '0'
                    case 50: // '2'
                        // The digits '0' to '2' become 0 to 2 by subtracting 48, so a reply
                        // starting with '2' (byte 50) returns 2.
                        un6data = resp[0] - 48;
                        return un6data;

                    case 51: // '3'
                        // Bytes 2 to 5 are parsed as a decimal code. A parse failure throws and is
                        // counted as a failed attempt in the catch below.
                        int errorCode = Integer.parseInt(new String(resp, 2,
                                resp.length - 2));

                        // return error code
                        switch (errorCode)
                        {
                        // Only 6001 and 6002 are returned as error codes, and any other code falls
                        // through to a retry.
                        case 0x1771:
                        case 0x1772:
                            un6data = errorCode;
                            return un6data;
                        }
                        break;

                    default:
                        break;
                    }

                    if (++tryCount > 2)
                    {
                        return -1;
                    }

                }
                else
                {
                    if (++tryCount > 2)
                    {
                        return -1;
                    }
                }
            }
            catch (Exception e)
            {
                if (++tryCount > 2)
                {
                    return -1;
                }
            }
            finally
            {
                // This block runs after every attempt, including ones that return. An exception
                // while closing returns -1 and overrides any value already being returned.
                try
                {
                    if (con != null)
                    {
                        con.close();
                    }
                    if (in != null)
                    {
                        in.close();
                    }
                }
                catch (Exception e)
                {
                    return -1;
                }
            }
        }
    }

    public final void showMessage(String msg)
    {
        message = msg;
        repaint();
        // serviceRepaints waits until paint has run, so the new message is drawn before the
        // blocking network call that follows.
        serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        // Clear
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);

        // Display status message
        g.setColor(0xf3ce00);
        // The text is anchored by its baseline and horizontal centre at the middle of the screen.
        g.drawString(message, width >> 1, height >> 1, Graphics.BASELINE
                | Graphics.HCENTER);
    }

    /**
     * Keeps the paint area in step with display size changes after construction.
     */
    public final void sizeChanged(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
