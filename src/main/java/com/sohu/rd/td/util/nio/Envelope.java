/*
 * Frames byte messages over one non-blocking socket channel. send queues each message behind a
 * 16-byte header holding its decimal length and a semicolon, then asks the reactor for write
 * readiness with this envelope as attachment. realsend writes as much of the queue as the socket
 * takes. recv rebuilds whole messages across partial reads, keeping a partly received message in
 * recvBuffer and needRecv between calls.
 */
package com.sohu.rd.td.util.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class Envelope {
	private SocketChannel socketChannel					=	null;
	private Reactor			reactor						=	null;
	private EventHandler	handler						=	null;

	private Object			sendLock					=	new Object();
	private byte[]			sendBuffer					=	null;
	private byte[]			recvBuffer					=	null;
	/**
	 * Body length parsed from the current header; it only has meaning once recvBuffer holds at
	 * least 16 bytes.
	 */
	private int				needRecv					=	0;

	public Envelope(SocketChannel	socketChannel,
					EventHandler	handler,
					Reactor			reactor) {
		this.socketChannel				=	socketChannel;
		this.reactor					=	reactor;
		this.handler					=	handler;

		sendBuffer						=	new byte[0];
		recvBuffer						=	new byte[0];
	}

	public void send(byte[] content) throws ClosedChannelException {
		synchronized(sendLock) {
			// Example: with 3 bytes still unsent and a 5-byte message the new buffer has 24 bytes:
			// old bytes at 0-2, header "5;" then zero bytes at 3-18, body at 19-23.
			int oldlength					=	sendBuffer.length;
			int newlength					=	content.length;
			byte[] newBuffer				=	new byte[oldlength+newlength+16];
			// 未发送完的数据在前, 之后是16字节的长度头和新内容
			System.arraycopy((content.length+";").getBytes(), 0, newBuffer, oldlength, (content.length+";").getBytes().length);
			System.arraycopy(sendBuffer, 0, newBuffer, 0, oldlength);
			System.arraycopy(content, 0, newBuffer, oldlength+16, newlength);
			sendBuffer						=	newBuffer;
		}
		// Registration happens outside the lock; the reactor ORs OP_WRITE into the key's current
		// interest, so any read interest stays.
		reactor.register(socketChannel, handler, SelectionKey.OP_WRITE, this);
	}

	/**
	 * Returns 1 when the whole queue went out and 0 when some is left; e.g. 24 queued bytes with
	 * 10 written leave the last 14 for the next write event.
	 */
	public int realsend() throws IOException {
		try {
			synchronized(sendLock) {
				// 在锁内拷贝, 否则拷贝之后send()追加的内容会被下面的清空丢掉
				ByteBuffer buffer					=	ByteBuffer.allocate(sendBuffer.length);
				buffer.put(sendBuffer);
				buffer.flip();
				int ret							=	socketChannel.write(buffer);
				if (ret == buffer.limit()) {
					sendBuffer					=	new byte[0];
					return 1;
				} else {
					byte[] newBuffer			=	new byte[sendBuffer.length-ret];
					System.arraycopy(sendBuffer, ret, newBuffer, 0, newBuffer.length);
					sendBuffer					=	newBuffer;
					return 0;
				}
			}
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Returns a message body, an empty array for a zero-length message, or null when the bytes
	 * read so far do not finish one. It reads at most the header's missing bytes, then at most the
	 * body's remaining bytes, so it never consumes bytes of the next message.
	 */
	public byte[] recv() throws Exception {
		// 要读的buffer长度，包括头部
		int bufferLength			=	0;
		if (recvBuffer.length	<	16) {
			bufferLength			=	16 - recvBuffer.length;
		} else {
			// 只读取当前包剩余的部分, 每次最多读取一个socket接收缓冲区的大小
			int remaining			=	needRecv - (recvBuffer.length - 16);
			int chunk				=	Math.max(socketChannel.socket().getReceiveBufferSize(), 1);
			bufferLength			=	Math.min(remaining, chunk);
		}
		// 接收需要接收的buffer
		ByteBuffer buffer			=	ByteBuffer.allocate(bufferLength);
		if (socketChannel.read(buffer) == -1) {
			throw new IOException("channel is close");
		}
		buffer.flip();
		// 没有更多数据了，返回空
		if (buffer.limit() == 0) {
			return null;
		}
		byte[] content				=	new byte[buffer.limit()];
		buffer.get(content, 0, buffer.limit());
		byte[] newBuffer			=	new byte[recvBuffer.length+content.length];
		// 接收到了数据
		System.arraycopy(recvBuffer, 0, newBuffer, 0, recvBuffer.length);
		System.arraycopy(content, 0, newBuffer, recvBuffer.length, content.length);
		recvBuffer					=	newBuffer;
		// The header has just completed: "5;" followed by zero bytes parses as 5, because split
		// keeps only the text before the first semicolon. Recursion then tries to read the body at
		// once.
		if (recvBuffer.length == 16) {
			try {
				needRecv				=	Integer.parseInt((new String(recvBuffer)).split(";")[0]);
			} catch (Exception e) {
				throw (IOException)new IOException("parse int error").initCause(e);
			}
			if (needRecv < 0) {
				needRecv				=	0;
				throw new IOException("invalid length: " + (new String(recvBuffer)).split(";")[0]);
			}
			// 内容为空的包只有头部, 到这里已经收完
			if (needRecv == 0) {
				recvBuffer				=	new byte[0];
				return new byte[0];
			}
			return recv();
		} else if (recvBuffer.length < 16) {
			return null;
		} else if (recvBuffer.length == needRecv+16) {
			byte[] result			=	new byte[needRecv];
			System.arraycopy(recvBuffer, 16, result, 0, needRecv);
			recvBuffer				=	new byte[0];
			needRecv				=	0;
			return result;
		} else {
			// Partial body: recurse for more; an empty read then returns null and keeps the
			// partial bytes.
			return recv();
		}
	}
}
