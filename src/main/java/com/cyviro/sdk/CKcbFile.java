/*
 * Downloads a file from a server over UDP and writes it into a local file. MReadFileFromSvr calls
 * MReadFile, which starts a receiver thread and a sender thread. The receiver queues datagrams
 * into a 32-entry ring over an 8192-byte buffer, and the sender transmits whatever SendCommand
 * posts. MReadFile sends a read request, gathers each group of packets with MReadFileGroup
 * (re-requesting missing ones by bitmask), and appends each finished group with MWriteGroup2File
 * until a packet flagged as last arrives. The threads share volatile fields and two latches. On
 * every return the entry method sets the close flag and closes the socket and file.
 */
package com.cyviro.sdk;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;

public class CKcbFile 
{
	/**
	 * Zero while the threads run and set to 1 to stop them; the receiver ORs in 0x10 and the
	 * sender 0x20 as they exit.
	 */
	private volatile byte gThreadClose = 0;
	private String gsServerIP = null;
	/**
	 * Local port bound by the receiver, also used as the destination port; stays 0 until bound, or
	 * if no port from 1820 to 1899 could be bound.
	 */
	private volatile short g2UDP_PORT = 0;
	private byte gNTX_Counter = 2;
	private byte[] gNRX_DataBuffer;
	private volatile byte gNRX_InFIFO = 0;
	private byte gNRX_OutFIFO = 0;
	/**
	 * Offset where the next datagram is received; each entry reserves its length plus 4. It wraps
	 * to 0 when a full 1460-byte packet plus 4 would pass 8192, e.g. 6800 + 1464 = 8264 resets it.
	 */
	private short g2NRX_DataStart = 0;
	private short[] g2NRX_AddrBuffer;
	private short[] g2NRX_LengBuffer;
	private byte[] gNTX_SendData;
	private volatile short g2NTX_SendLength = 0;
	private volatile DatagramSocket gmSOCKET = null;
	private RandomAccessFile tf = null;
	private CountDownLatch gmNRX_Signal;
	private CountDownLatch gmNTX_Signal;
	/**
	 * Masks with the low n bits set; index n-1 is the outstanding mask for a group of n packets,
	 * e.g. index 3 gives 0x0F for four.
	 */
	private byte[] Tab_CounterBit = { 0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F, (byte) 0xFF };
	
	private void MUDP_Startup(String IPAddress) 
	{
		g2NRX_AddrBuffer = new short[32];
		g2NRX_LengBuffer = new short[32];
		gNRX_DataBuffer = new byte[8192];
		gNTX_SendData = new byte[1460]; 
		gmNRX_Signal = new CountDownLatch(1);
		gmNTX_Signal = new CountDownLatch(1);
		gsServerIP = IPAddress;
		
		Runnable RXrunnable = new Runnable() {
			
			@Override
			public void run() 
			{
				// Ports are tried upward from here; a bind failure moves to the next one.
				int udp_port = 1820;
				
				while (true) 
				{
					try 
					{
						gmSOCKET = new DatagramSocket(udp_port);
						gmSOCKET.setSoTimeout(1000);
					} catch (IOException e) 
					{
						if (++udp_port < 1900) continue;
					}
					break; // 获取已启动的UDP通信端口号
				}
				
				// No port was bound; the sender then keeps waiting because it needs a port above
				// zero.
				if (udp_port == 1900) udp_port = 0;
				g2UDP_PORT = (short)udp_port;
				
				while (gThreadClose == 0) 
				{					
					try 
					{
						// The datagram lands directly in the shared buffer at the current start,
						// so its slot is only recorded after a successful receive.
						DatagramPacket RXpacket = new DatagramPacket(gNRX_DataBuffer,
								g2NRX_DataStart, 1460);					
						gmSOCKET.receive(RXpacket);

						if (RXpacket.getLength() > 0) 
						{
							g2NRX_AddrBuffer[gNRX_InFIFO] = g2NRX_DataStart; 
							g2NRX_LengBuffer[gNRX_InFIFO] = (short)RXpacket.getLength(); 
							g2NRX_DataStart += g2NRX_LengBuffer[gNRX_InFIFO] + 4;
							if ((g2NRX_DataStart + 1460 + 4) > 8192) g2NRX_DataStart = 0; 
								
							gNRX_InFIFO++;
							if (gNRX_InFIFO == 32) gNRX_InFIFO = 0;
						}
					} catch (IOException e) {}
					
					gmNRX_Signal.countDown();
				} 
				
				if (gmSOCKET != null) gmSOCKET.close();
				gThreadClose |= 0x10;
			}
		};
		
		Thread RXthread = new Thread(RXrunnable);
		RXthread.start();
		
		Runnable TXrunnable = new Runnable() 
		{			
			@Override
			public void run() 
			{				
				while (gThreadClose == 0) 
				{
					try 
					{
						// Sending waits until the receiver has bound a port, since that port is
						// also the destination.
						if (g2UDP_PORT > 0) break;
						Thread.sleep(10);
					} catch (InterruptedException e) {}
				}
				
				while (gThreadClose == 0) 
				{					
					try 
					{
						gmNTX_Signal.await();
						
						short sLen = g2NTX_SendLength;
						if (sLen > 0)
						{
							// Read before clearing, so a command posted while sending is kept for
							// the next pass.
							g2NTX_SendLength = 0; // 先清零, 发送期间设置的新指令不会被清掉
							try 
							{
								DatagramPacket TXpacket = new DatagramPacket(gNTX_SendData, sLen,
										InetAddress.getByName(gsServerIP),g2UDP_PORT);
								
								MAPI.DEBUG(GET_NET_CHECKSUM(sLen, 0, gNTX_SendData)); // 表示开始发出数据									
								gmSOCKET.send(TXpacket);
							} catch (IOException e) {
								MAPI.DEBUG(164); // 套接字异常错误
							}
						}
					} catch (InterruptedException e) {}
				}
				
				gThreadClose |= 0x20;
			}
		};
		
		Thread TXthread = new Thread(TXrunnable);
		TXthread.start();
	}

	/**
	 * Returns 0 on success, 21 on network failure, or the server's error code. in_out_state
	 * collects the read identifier [4], size [6], date [7], time [8], attributes [9] and record
	 * count [10], plus bytes written [0]; [3] above zero signals a failure.
	 */
	public byte MReadFileFromSvr(int length, byte[] in_data, int fileOffset, int fileLength,
			String fileName, String IPAddress, int[] in_out_state) 
	{
		try
		{
			return MReadFile(length, in_data, fileOffset, fileLength, fileName, IPAddress, in_out_state);
		} finally
		{
			gThreadClose = 1; // 每次返回都结束两个线程并关闭端口和文件
			if (gmSOCKET != null) gmSOCKET.close();
			try { if (tf != null) tf.close(); } catch (IOException e) {}
		}
	}

	private byte MReadFile(int length, byte[] in_data, int fileOffset, int fileLength,
			String fileName, String IPAddress, int[] in_out_state) 
	{		
		// Holds up to four group slots of sFgpNew bytes; byte 3 counts packets received in the
		// group.
		byte[] uData = new byte[5856];		
		MUDP_Startup(IPAddress);

		// 34-byte command header followed by the caller's payload.
		int this_data_len = 34 + length; // 指令长度
		gNTX_SendData[2] = MKCC.cKBA_TYPE_READ_FILE;
		gNTX_SendData[3] = 0;
		gNTX_SendData[4] = in_data[0];
		// Packets per group; it selects the initial mask, so Tab_CounterBit[3] = 0x0F.
		gNTX_SendData[5] = 4;
		MKCB.CopyLoginFlag(6, gNTX_SendData);
		// Largest data size per packet, matching 1460 minus the 8-byte header.
		MAPI.WORD_BUFF8(1452, 24, gNTX_SendData); 
		MAPI.DWORD_BUFF8(fileOffset, 26, gNTX_SendData); 
		MAPI.DWORD_BUFF8(fileLength, 30, gNTX_SendData); 
		MAPI.COPY_BUFF8(length, 0, in_data, 34, gNTX_SendData); 
		in_out_state[4] = MAPI.BUFF8_DWORD(6, in_data); // 读文件标识

		int sFgp = 0;
		int sNew = 0;
		int sVal = 0;
		int sCnt = 0;
		int sRet = 0;

		byte uNext = 0;
		byte uCnt = 0;
		int sFgpCnt = 4;
		int sFgpNew = 1460; // 每包在组缓冲区中占的长度: 8字节包头加最多1452字节数据
		sCnt = Tab_CounterBit[gNTX_SendData[5] - 1];
		uData[3] = 0;
		
		CreatePacket(this_data_len); // 生成指令
		SendCommand(this_data_len); // 发送指令
		
		try
		{
			// Mode "rw" creates a missing file and keeps existing content.
			tf = new RandomAccessFile(fileName, "rw");	// 读写文件不存在时将会创建它
		} catch (FileNotFoundException e) 
		{
			return MKCC.cKBA_ERR_OPEN_FILE; // 打开文件出错
		}

		try 
		{
			// Seeking only for a non-empty file with a positive offset; otherwise writing starts
			// at 0.
			if (tf.length() > 0 && fileOffset > 0)
			{
				tf.seek(fileOffset); // 将其偏移过去, 对已有文件续接则可避免重写
			}
		} catch (IOException e) {}

		uCnt = 0;
		// First phase: up to two attempts at the initial group.
		do
		{
			sRet = MReadFileGroup(gNTX_SendData[5], in_out_state, this_data_len, sFgp, sCnt, sFgpNew, uData);
			
			// Bit 0 clear means packet 0, which carries the file metadata, has arrived.
			if ((sRet&0x01) == 0)
			{
				if (in_out_state[3] > 0)
				{
					return 21; // 网络通信故障
				}
				
				// The high bit marks a server error stored by MReadFileGroup.
				if ((uData[3]&0x80) > 0)
				{
					uData[3] &= ~0x80;
					in_out_state[3] = uData[3];
					if (uData[3] == MKCC.cKBA_ERR_OPEN_FILE) MAPI.DeleteFile(fileName);
					return uData[3];
				}

				uCnt = 0;
				sCnt = sRet;
				in_out_state[9] = MAPI.BUFF8_DWORD(19, uData); // 文件属性
				in_out_state[10] = MAPI.BUFF8_DWORD(23, uData); // 记录总数量
				in_out_state[6] = MAPI.BUFF8_DWORD(27, uData); // 文件大小
				in_out_state[7] = MAPI.BUFF8_DWORD(31, uData); // 文件日期
				in_out_state[1] = in_out_state[7];
				in_out_state[8] = MAPI.BUFF8_DWORD(35, uData); // 文件时间
				MAPI.BUFF8_DWORD(39, uData); // 已读完的文件长度

				if (sRet == 0) // 系列数据包已完成
				{
					sFgp++;
					sCnt = Tab_CounterBit[gNTX_SendData[5] - 1];
					sNew = MWriteGroup2File(sFgpNew, tf, uData);
					// The last packet is already in this group, so uNext stays 0 and the
					// continuation phase is skipped.
					if ((sNew&0x8000) > 0) break;
					uData[3] = 0;
					sVal += sNew;
				}

				// Builds the 18-byte continuation command; byte 5 carries the mask of packets
				// still wanted.
				gNTX_SendData[2] = MKCC.cKBA_TYPE_FR_NEXT;
				gNTX_SendData[3] = uData[4];
				gNTX_SendData[5] = (byte)sRet;
				MAPI.WORD_BUFF8(sFgp, 6, gNTX_SendData);
				gNTX_SendData[8] = uData[8];
				gNTX_SendData[9] = uData[9];
				MAPI.COPY_BUFF8(4, 11, uData, 10, gNTX_SendData);	// 指定写入位置
				MAPI.DWORD_BUFF8(-1, 14, gNTX_SendData);				
				uNext = 1;
				break;
			}
			
			sCnt = sRet;
		} while (++uCnt < 2);

		if (uNext > 0) // 从第一批传送记录开始继续读取文件
		{
			uCnt = 0;
			CreatePacket(18);
			SendCommand(18);				

			do
			{
				// Continuation phase: a full group resets the retry count; three incomplete rounds
				// in a row end the loop and give 21.
				sRet = MReadFileGroup(sFgpCnt, in_out_state, 18, sFgp, sCnt, sFgpNew, uData);
				if (sRet == 0)
				{
					if (in_out_state[3] > 0)
					{
						return 21; // 网络通信故障
					}
					uCnt = 0;
					if ((uData[3]&0x80) > 0)
					{
						uData[3] &= ~0x80;
						return uData[3];
					}

					sFgp++;
					gNTX_SendData[5] = 0;
					sCnt = Tab_CounterBit[sFgpCnt - 1];
					MAPI.WORD_BUFF8(sFgp, 6, gNTX_SendData);
					in_out_state[0] = sVal;
					in_out_state[1] = in_out_state[8];

					// The next group is requested before this one is written, so the server sends
					// while the file is written.
					if (MFileEnd(sFgpNew, uData) == 0)	// 尚未到文件末尾, 继续请求下一组
					{
						CreatePacket(18);
						SendCommand(18);				
					}

					sNew = MWriteGroup2File(sFgpNew, tf, uData);
					if ((sNew&0x8000) > 0) break;
					sVal += sNew;
					uData[3] = 0;
				}
				else // 有未收到的数据包, 重新请求
				{
					uCnt++;
					sCnt = sRet;
					gNTX_SendData[5] = (byte)sRet;
					CreatePacket(18);
					SendCommand(18);
				}
			} while (uCnt < 3);
		}

		// -1 from MWriteGroup2File means a write failed.
		if (sNew < 0) return MKCC.cKBA_ERR_OPEN_FILE; // 写文件出错
		return (byte)(sRet == 0 ? 0 : 21); // 没有收完就是网络通信故障
	}
	
	/**
	 * Collects the packets of group sFgp. Bit i of sMask is set while packet i is missing. Up to
	 * three rounds are made, and later rounds resend the request with the remaining mask. Returns
	 * the mask left (0 when complete); it also returns 0 on a failure flagged in in_out_state[3]
	 * or uData[3].
	 */
	private byte MReadFileGroup(int fupt, int[] in_out_state, int this_data_len, int sFgp,
			int sMask, int sFgpNew, byte[] uData)
	{
		byte data_buf[] = new byte[1460];
		int fpt = 0;
		int uPt = 0;
		
		do
		{
			if (fpt > 0) // 重发请求
			{
				gNTX_SendData[5] = (byte)sMask;
				CreatePacket(this_data_len);
				SendCommand(this_data_len);
			}
			
			do
			{
				int sLen = ReceiveCommand(in_out_state, data_buf);
				if (in_out_state[3] > 0 || gThreadClose > 0) return 0;
				if (sLen == 0) break;
				
				if ((data_buf[2]&0xff) == 130 && data_buf[3] == 0)
				{
					// Low nibble of byte 5 is the packet's index in its group; its high bit marks
					// the last packet of the file.
					int uInx = data_buf[5] & 0x0f;
					if (sLen >= 8 && uInx < fupt && MAPI.BUFF8_WORD(6, data_buf) == sFgp
							&& (sMask & (1 << uInx)) > 0
							&& (sFgp != 0 || uInx != 0 || (data_buf[10] >= 8 && data_buf[10] <= sLen)))
					{
						sMask &= ~(1 << uInx);
						uPt = uInx * sFgpNew;
						int sPkt = MAPI.BUFF8_WORD(6, data_buf);
						// Bytes from 4 on are copied to the same offsets in the slot; slot bytes
						// 0-3 are then overwritten with the data length and data offset.
						MAPI.COPY_BUFF8(sLen - 4, 4, data_buf, uPt + 4, uData);
						if (sPkt == 0 && uInx == 0)
						{
							// The file's first packet has a longer header whose length is in byte
							// 10. For example, byte 10 = 43 and 500 bytes received leave 500 - 35
							// - 8 = 457 data bytes starting at offset 43.
							sLen -= data_buf[10] - 8;
							uData[uPt + 2] = data_buf[10];
						}
						else
						{
							uData[uPt + 2] = 8;
						}
						sLen -= 8;
						uData[3]++;
						MAPI.WORD_BUFF8(sLen, uPt, uData);
						sPkt = data_buf[5] & 0xff;
						if ((sPkt & 0x80) > 0) // 最后一包, 不再等待其后的包
						{
							// Drops bits above uInx, e.g. uInx 1 keeps mask & 0x03, because no
							// later packets exist.
							sMask &= Tab_CounterBit[uInx];
						}
					}
				}
				else
				{
					MAPI.DEBUG(164);
					// A non-zero status byte is a server error, kept with 0x80 set for MReadFile.
					if (data_buf[3] > 0)
					{
						sMask = 0;
						uData[3] = (byte)(data_buf[3] | 0x80);
						return 0;
					}
				}
			} while (sMask > 0);
		} while (++fpt < 3 && sMask > 0);
		
		return (byte)sMask;
	}
	
	/**
	 * Writes each slot's data in order and returns the bytes written. It ORs in 0x8000 when a slot
	 * has the last-packet flag, and returns -1 when a write fails.
	 */
	private int MWriteGroup2File(int sFgpNew, RandomAccessFile tf, byte[] uData) 
	{
		int uCnt = 0;
		int sAdd = 0;
		int sVal = 0;
		
		do
		{
			int sLen = MAPI.BUFF8_WORD(sAdd, uData);
			int uOff = uData[sAdd + 2];
			if (sLen > 0 && sLen < sFgpNew && uOff >= 0 && sAdd + uOff + sLen <= uData.length)
			{
				sVal += sLen;
				try 
				{
					tf.write(uData, sAdd + uOff, sLen);
				} catch (IOException e) { return -1; }
			}
			
			// Byte 5 of the slot is the packet's flag byte copied from the datagram.
			sLen = uData[sAdd + 5] & 0xff;
			if ((sLen & 0x80) > 0) return sVal | 0x8000; // 文件已结束
			sAdd += sFgpNew;
			uCnt++;
		} while (uCnt < uData[3]);
		
		return sVal;
	}

	private void SendCommand(int length) 
	{		
		g2NTX_SendLength = (short)length;
		// Marks every queued datagram as consumed, so replies that came before this command are
		// ignored.
		gNRX_OutFIFO = gNRX_InFIFO;
		gmNTX_Signal.countDown();
	}
	
	/**
	 * Returns the first queued datagram whose checksum matches, copied into out_data. It checks up
	 * to 8 entries per pass and keeps polling until 5 seconds after entry, then returns 0.
	 */
	private int ReceiveCommand(int[] in_out_state, byte[] out_data)
	{
		long endTime = System.currentTimeMillis();
		
		while (true) 
		{
			try 
			{
				gmNRX_Signal.await();
				int sLen = 0;
				int sAdd = 0;
				byte uCnt = 0;

				while (true) 
				{ 
					if (in_out_state[3] > 0) return 0;
					if (gNRX_InFIFO == gNRX_OutFIFO) break;
										
					sLen = g2NRX_LengBuffer[gNRX_OutFIFO];
					sAdd = g2NRX_AddrBuffer[gNRX_OutFIFO];
					gNRX_OutFIFO++;
					if (gNRX_OutFIFO == 32) gNRX_OutFIFO = 0;

					if (sLen > 0)
					{
						if (gNRX_DataBuffer[sAdd] == GET_NET_CHECKSUM(sLen, sAdd, gNRX_DataBuffer)) 
						{
							MAPI.COPY_BUFF8(sLen, sAdd, gNRX_DataBuffer, 0, out_data);							
							return sLen;
						}
					}
					
					uCnt++;
					if (uCnt < 8) continue;
					break;
				}
			} catch (InterruptedException e) {}

			long nowTime = System.currentTimeMillis();
			if ((nowTime - endTime) > 5000) break; 
		} 

		return 0;
	}

	/**
	 * Returns 1 when any received slot carries the last-packet flag.
	 */
	private byte MFileEnd(int sFgpNew, byte[] uData) 
	{
		byte uCnt = 0;
		int sAdd = 0;
		int sFgp = 0;
		
		do
		{
			sFgp = uData[sAdd + 5]&0xff;
			if ((sFgp&0x80) > 0) return 1;			
			sAdd += sFgpNew;
			if (++uCnt < uData[3]) continue;
			break;
		} while (true);
		
		return 0;
	}
	
	/**
	 * Sums bytes sInx+1 to sInx+sLen-1 modulo 256, skipping the first byte that holds the
	 * checksum; bytes 0x10, 0x20, 0xF0 sum to 0x120 and give 0x20.
	 */
	private byte GET_NET_CHECKSUM(int sLen, int sInx, byte[] uBuf)
	{
		int sVal = 0;
		
		sLen += sInx;
		sInx++;
		
		do
		{
			sVal += (uBuf[sInx]&0xff);
			sInx++;
		} while (sInx < sLen);
			
		return (byte)sVal;
	}
	
	private void CreatePacket(int length)
	{  
		// The sequence runs from 3 up to 254 and then restarts at 1, so it never becomes 255.
		gNTX_Counter++;
		if (gNTX_Counter == (byte)0xff) gNTX_Counter = 1;
		gNTX_SendData[1] = gNTX_Counter;		
		gNTX_SendData[0] = GET_NET_CHECKSUM(length, 0, gNTX_SendData);
	}
}
