/*
 * Stand-in for the game server, for trying the client by hand. It is not the game's server: it
 * plays no game and sends nothing of its own. It prints each command the client sends, sends each
 * line typed on its standard input as a text frame (backslash-u escapes of four hex digits turned
 * into characters), and answers "#ch 60 NAME" with stubs/server/pages/NAME.chj as a page frame
 * when that file exists.
 */
package server;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public final class GameServer
{

	private static DataOutputStream client;

	public static void main(String[] args) throws IOException
	{
		final ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 7000);
		System.out.println("listening on " + server.getLocalPort());
		Thread accept = new Thread()
		{
			public void run()
			{
				try
				{
					while(true)
						serve(server.accept());
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for(String line = in.readLine(); line != null; line = in.readLine())
		{
			if(client == null)
			{
				System.out.println("no client yet");
				continue;
			}
			synchronized(client)
			{
				client.writeByte(0);
				client.writeUTF(unescape(line));
				client.flush();
			}
		}
	}

	private static void serve(Socket socket) throws IOException
	{
		System.out.println("client connected");
		final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		client = out;
		new Thread()
		{
			public void run()
			{
				try
				{
					while(true)
					{
						String command = in.readUTF();
						System.out.println("> " + escape(command));
						if(command.startsWith("#ch 60 "))
						{
							String name = command.substring(7);
							File page = new File("stubs/server/pages", name + ".chj");
							if(page.isFile())
							{
								byte[] data = Files.readAllBytes(page.toPath());
								synchronized(out)
								{
									out.writeByte(1);
									out.writeUTF(name);
									out.writeInt(data.length);
									out.write(data);
									out.flush();
								}
							}
						}
					}
				}
				catch(IOException ex)
				{
					System.out.println("client gone");
				}
			}
		}.start();
	}

	/** Control characters as backslash-u escapes. */
	static String escape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for(char c : s.toCharArray())
		{
			if(c < 32 || c == 127)
				sb.append(String.format("\\u%04x", (int)c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	static String unescape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < s.length(); i++)
		{
			if(s.startsWith("\\u", i) && i + 6 <= s.length())
			{
				sb.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 5;
			}
			else
			{
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

}
