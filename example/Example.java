/*
 * A console client for the Controller. Its own instance is the event handler, so each gateway
 * event that the Controller forwards is printed as one line. main turns each input line into a
 * send and prints either the RefNo that send returned or the error text.
 */
import com.midevel.higate.Controller;
import com.midevel.higate.HGV200;
import com.midevel.higate.HigateException;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Example CONFIG: opens a Controller on the config file, prints its events, and sends each line
 * "ADDRESS TEXT" read from standard input; closes at end of input.
 */
public class Example implements Controller.EventHandler
{
	public void onLogWrite(boolean fromApp, long threadId, int typeId, String text) {}

	public void onLogon(boolean isLoggedOn)
	{
		System.out.println(isLoggedOn ? "Logged on" : "Logged off");
	}

	public void onError(int code, String text)
	{
		System.out.println("Error " + code + ": " + text);
	}

	public void onReceive(HGV200.MsgReceiveBuf msg)
	{
		System.out.println("Received from " + msg.fromAddress + ": " + new String(msg.data));
	}

	public void onResult(HGV200.MsgResultBuf msg)
	{
		System.out.println("Result of RefNo(" + msg.refNo + "): " + msg.resultCode + " " + msg.resultText);
	}

	public void onDialogue(HGV200.MsgDialogueBuf msg)
	{
		System.out.println("Dialogue from " + msg.addressFrom + ": " + msg.script);
	}

	public void onControl(String xml)
	{
		System.out.println("Control: " + xml);
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 1)
		{
			System.err.println("usage: Example CONFIG");
			System.exit(2);
		}
		Controller controller = new Controller(new Example());
		controller.open(args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; )
		{
			// Trimming, then splitting on runs of spaces with limit 2, keeps the spaces inside the
			// text: "123  hi there" gives address "123" and text "hi there". A one-word line is
			// refused.
			String[] words = line.trim().split(" +", 2);
			if (words.length < 2)
			{
				System.out.println("Type: ADDRESS TEXT");
				continue;
			}
			try
			{
				// Toc, tag and flags go as 0, "" and 0. A send made before the logon completes, or
				// after the link drops, throws ERROR_NO_CONNECTION; its message is printed and the
				// loop goes on.
				System.out.println("Sent as RefNo(" + controller.send(0, words[0], "", 0, words[1].getBytes()) + ")");
			}
			catch (HigateException e)
			{
				System.out.println(e.getMessage());
			}
		}
		controller.close();
	}
}
