/*
 * Serves one socket connection that carries length-prefixed XML command requests. Each request
 * runs as a GM command under a session set up at thread start with account "cs" and Auth level,
 * and each reply goes back as a length-prefixed XML string. run gathers bytes into a growing
 * direct ByteBuffer and cuts out each frame whose 4-byte big-endian length (the ByteBuffer default
 * order) is fully present. It parses that frame into a DOM and passes the root element to execute.
 * execute fills the command's parameters from element attributes, gathers the result into a map
 * through a visitor, and writes it back through write, which prefixes the UTF-8 byte count from
 * toBytes.
 */
package gm.server;

import gm.AuthLevel;
import gm.GmCmd;
import gm.GmCmdResult;
import gm.GmCmdResultVistor;
import gm.GmSession;
import gm.Meta;
import gm.Metas;
import gm.ThreadHelper;
import gm.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xdb.Trace;

public class CustomServiceServer extends ThreadHelper {
	private Socket client;
	/**
	 * Holds bytes received but not yet consumed. Between reads it is in write mode, so its
	 * position marks the end of the pending data.
	 */
	private ByteBuffer buffer = ByteBuffer.allocateDirect(1024);
	
	public CustomServiceServer(Socket client) {
		super("GmConsole#"+client.toString());
		this.client = client;
	}
	
	/**
	 * Encodes most significant byte first, matching buffer.getInt in run; for example 300
	 * (0x0000012C) becomes {0, 0, 1, 44}.
	 */
	static byte[] toBytes(int i) {
	    byte[] bytes = new byte[4];
	    bytes[0] = int3(i);
	    bytes[1] = int2(i);
	    bytes[2] = int1(i);
	    bytes[3] = int0(i);
	    return bytes;
	}
	
	private static byte int3(int x) {
		return (byte) (x>>24);
	}

	private static byte int2(int x) {
		return (byte) (x>>16);
	}
	
	private static byte int1(int x) {
		return (byte) (x>>8);
	}

	private static byte int0(int x) {
		return (byte) (x);
	}
	
	@Override
	public void run() {
		GmSession.init();
		GmSession.current().setGmAccount("cs");
		GmSession.current().setAuthLevel(AuthLevel.Auth);
		// Closing a socket's input stream also closes the socket, so leaving this block for any
		// reason ends the connection.
		try (BufferedInputStream bin = new BufferedInputStream(client.getInputStream())) {
			byte[] bytes = new byte[1024];
			int length = 0;
			while((length = bin.read(bytes)) != -1) {
				// The buffer grows to hold a request that is not complete yet.
				if(buffer.remaining() < length) {
					// Example: capacity 1024, 900 bytes pending, a 1024-byte read gives max(2048,
					// 1924) = 2048; flip followed by put copies the pending bytes and leaves the
					// new buffer in write mode right after them.
					ByteBuffer larger = ByteBuffer.allocateDirect(Math.max(buffer.capacity() * 2, buffer.position() + length));
					buffer.flip();
					buffer = larger.put(buffer);
				}
				buffer.put(bytes, 0, length);
				// Switches to read mode so getInt starts at the oldest pending byte.
				buffer.flip();
				// Every complete request in the buffer is handled before the next read.
				while(buffer.remaining() > 4) {
					//包长度
					buffer.mark();  
					int protocolLength = buffer.getInt();
					// When the body is incomplete, reset rewinds to before the length prefix, so
					// the whole frame is read again after more bytes arrive.
					if(buffer.remaining() < protocolLength) {
						buffer.reset();
						break;
					} else {
						byte[] request = new byte[protocolLength];
						buffer.get(request);
						Trace.info("GM input : " + new String(request, "UTF-8"));
						ByteArrayInputStream in = new ByteArrayInputStream(request);
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						// reject DTDs so no external entities are resolved from network input
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						DocumentBuilder builder = factory.newDocumentBuilder();  
						Document doc = builder.parse(in, "UTF-8");  
						execute(doc.getDocumentElement());
					}
				}
				// Moves any partial frame to the start of the buffer and returns to write mode for
				// the next put.
				buffer.compact();
			}
		} catch (Exception e) {
			// Any failure, including malformed XML in a single frame, ends the read loop and with
			// it the connection.
			Trace.error("GMError", e);
		} finally {
			GmSession.destory();
		}
	}
	
	/**
	 * The length prefix counts UTF-8 bytes, not characters, so a message holding one three-byte
	 * character adds 3 to it.
	 */
	private void write(String msg) {
		try {
			byte[] bytes = msg.getBytes("UTF-8");
			client.getOutputStream().write(toBytes(bytes.length));
			client.getOutputStream().write(bytes);
			Trace.info(msg);
		} catch (IOException e) {
			Trace.error("GMError", e);
		}
	}

	/**
	 * The root's cmd_data attribute names the command. Parameters are read in declaration order
	 * from attributes with the same names, and DOM getAttribute yields an empty string for a
	 * missing attribute.
	 */
	public void execute(Element element) {
		Map<String, Object> resultmap = new HashMap<>();
		String cmdName = element.getAttribute("cmd_data");
		resultmap.put("cmd_data", cmdName);
		Meta.Cmd cmdMeta = Metas.INSTANCE.getCsi(cmdName);
		
		String[] params = new String[cmdMeta.getParams().size()];
		for (int i=0;i<params.length;i++) {
			Meta.Param paramMeta = cmdMeta.getParams().get(i);
			String paramName = paramMeta.getName();
			params[i] = element.getAttribute(paramName);
		}
		GmCmdResult result = GmCmd.execute(cmdMeta, params, true);
		// LOGGER sees the result first, then this visitor fills resultmap; an Exit result adds
		// nothing, so the reply carries only cmd_data.
		result.accept(GmCmdResultVistor.LOGGER.andThen(new GmCmdResultVistor() {

			@Override
			public void visit(GmCmdResult.Exit r) {
				
			}

			@Override
			public void visit(GmCmdResult.Error r) {
				resultmap.put("return", false);
				resultmap.put("desc", r.msg);
			}
			
			@Override
			public void visit(GmCmdResult.CommonError r) {
				resultmap.put("return", false);
				resultmap.put("desc", r.msg != null ? r.msg : r.err.msg);
			}

			@Override
			public void visit(GmCmdResult.Exception r) {
				resultmap.put("return", false);
				resultmap.put("desc", Utils.getExceptionStackTrace(r.exception));
			}

			@Override
			public void visit(GmCmdResult.Ok r) {
				resultmap.put("return", true);
				if (r.result instanceof Map<?, ?>) {
					// putAll overwrites existing keys, so a result map holding "cmd_data" or
					// "return" replaces those entries.
					resultmap.putAll((Map)r.result);
				}
			}
			
		}));
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();  
			Document newdoc = builder.newDocument();  
			Element resultElement = newdoc.createElement("cmd_command");
			// Every value is written through String.valueOf, so null becomes "null"; HashMap gives
			// no fixed attribute order.
			resultmap.forEach((k,v)->{
				resultElement.setAttribute(k, String.valueOf(v));
			});
			StringWriter sw = new StringWriter();  
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Without the declaration the reply is just the serialized cmd_command element.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(  
					new DOMSource(resultElement),   
				    new StreamResult(sw));
			write(sw.toString());
		} catch (Exception e) {
			// On a build or serialization failure the error is logged and no reply is written for
			// this request.
			Trace.error("CustomServiceServer", e);
		}
	}
}
