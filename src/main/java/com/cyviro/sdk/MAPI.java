/*
 * Provides static debug output, a key-value store and byte-buffer helpers. Each debug call (DEBUG,
 * DWORD, STRING, SYS_DEC, DBUFF8) builds a small frame tagged 'd', 'w' or 's' and hands it to
 * DBG_SEND. DBG_SEND passes the frame to the registered listener and, once INITIALIZE has accepted
 * a port, copies it into a shared 32-slot ring over dataBuffer. A background thread started by
 * INITIALIZE drains that ring and sends each frame as one UDP datagram to serverIp and port, until
 * SystemClose runs or INITIALIZE runs again. WR_MEM_STRING and RD_MEM_STRING keep strings in a
 * properties file under the INITIALIZE path, and the other methods read and write little-endian
 * numbers, strings, dates and packed 6-bit host names in byte arrays.
 */
package com.cyviro.sdk;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

//基本功能:
//1 实现调试信息发送
//2 共享内存读写

public class MAPI {
	/**
	 * Receives each frame from DBG_SEND on the caller's thread; Leng is the frame length, which
	 * can be shorter than data.length.
	 */
	public static interface MessageListener{
		 public void putListener(int Leng,byte[] data);
	}
	 /**
	  * Until a port is accepted, port stays 0 and DBG_SEND only feeds the listener. A port outside
	  * 1024..65530 sets filePath alone and starts no thread. Buffers are allocated once and
	  * reused, but the indices and latch are reset on every accepted call, so a sender from an
	  * earlier call sees its latch replaced and leaves its loop.
	  */
	 public static void INITIALIZE(String strPath,String seriesIP,int seriePort){
		 filePath = strPath;
		 if((seriePort >= 1024)&&(seriePort <= 65530)){
			 serverIp = seriesIP;
			 port = seriePort;
			 if(addrBuffer==null){
				 addrBuffer = new short[FIFO_RING_MAX];
			 }
			 if(lengBuffer == null){
				 lengBuffer = new short[FIFO_RING_MAX];
			 }
			 if(dataBuffer==null){
				 dataBuffer = new byte[4096];
			 }
			 inFifoIndex = 0;
			 outFifoIndex = 0;
			 dataStart = 0;
			 checkUseTimeStart = 0;
			 systemClosed = 0;
			 // DBG_SEND and SystemClose count this latch down. Once open it stays open, so after
			 // the first frame the loop below checks the ring on each pass instead of blocking.
			 signal=new CountDownLatch(1);
			 // 后台线程：把FIFO中的调试数据通过UDP发送出去
			 Runnable sender=new Runnable(){
				 // 本次启动的signal: 再次INITIALIZE换了新的, 这个线程就结束
				 CountDownLatch startSignal = signal;
				 public void run(){
					 DatagramSocket clientSocket = null;
					try {
						clientSocket =  new DatagramSocket();					
					} catch (IOException e) {
					}
					byte data[] = new byte[1460];
					while((systemClosed == 0)&&(startSignal == signal)){
						try {
							signal.await();
							if(inFifoIndex!=outFifoIndex){
							    try{
							    	// Copies the oldest frame from its offset in dataBuffer to the
							    	// start of data; every frame built by this class is at most
							    	// 205 bytes, well under 1460.
							    	COPY_BUFF8(lengBuffer[outFifoIndex],addrBuffer[outFifoIndex],dataBuffer,0,data);
					   			    DatagramPacket packet = new DatagramPacket(data,lengBuffer[outFifoIndex], InetAddress.getByName(serverIp), port);
	   								clientSocket.send(packet);
		        	            }catch(IOException e){
		        	            }
			                	// The slot is released even when the send threw, so a failed frame
			                	// is dropped, not retried.
			                	outFifoIndex++;
			                	if(outFifoIndex==FIFO_RING_MAX){
			                	    outFifoIndex = 0;
			                	}
			                }
						} catch (InterruptedException e) {
						}
					}
					clientSocket.close();
				 }
			 };
			 Thread senderThread=new Thread(sender);
			 senderThread.start();
		 }
	 }
	 /**
	  * Opens the latch so a waiting sender wakes, then sets the flag that ends its loop.
	  */
	 public static void SystemClose(){
		 if(signal!=null)signal.countDown();
		 systemClosed = 1;
	 }
	 /**
	  * Registers the one callback that sees every frame; a later call replaces it, and null stops
	  * the callbacks.
	  */
	 public static void MessageListener(MessageListener seriesListener){
		 listener = seriesListener;
	 }
	 
	 public static void WR_MEM_STRING(String key,String value){
		 // filePath is joined with no separator, so it needs a trailing one: "/data/" gives
		 // "/data/memory.ini".
		 String memoryFile = filePath + "memory.ini";
		 WriteProperties(key,value,memoryFile);
	 }

	 public static String RD_MEM_STRING(String key){
		 String memoryFile = filePath +"memory.ini";
		 // Returns null when the file lacks the key and "" when the file cannot be opened or read.
		 return GetValueByKey(key,memoryFile);
	 }
	 /**
	  * Rewrites the whole file: loads every existing entry, sets one key and stores them all back,
	  * creating the file first if missing. Every exception is swallowed, so the caller never
	  * learns of a failed write.
	  */
	 public static void WriteProperties(String pKey, String pValue,String infile) {
		Properties pps = new Properties();
		File file = new File(infile);
        if (!file.exists()) {// 文件不存在，新建一个
            try {
				file.createNewFile();
			} catch (IOException e) {
			}
        }
		InputStream in = null;
		try {
			in = new FileInputStream(infile);
		} catch (FileNotFoundException e) {
		} 
        try {         	
        	// 将属性文件流装载到Properties对象中
			pps.load(in);
			in.close();
		} catch (IOException e) {
		}
        OutputStream out = null;
    	try {
    		// Opening for output truncates the file, which is why all entries were loaded into pps
    		// first.
    		out = new FileOutputStream(infile);
    	} catch (FileNotFoundException e) {
    	}
        pps.setProperty(pKey, pValue);
        try {
        	pps.store(out, "Update " + pKey + " name");
        	out.close();
        } catch (IOException e) {
        }
	}
		 
    /**
     * The filePath parameter hides the static field of the same name, so this reads whatever file
     * is passed in.
     */
    public static String GetValueByKey(String key, String filePath) {
        Properties pps = new Properties();
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(
                    filePath));
            pps.load(in);
            in.close();
            return pps.getProperty(key);
        } catch (IOException e) {
        }
        return "";
    }
    /**
     * Sends 'd' and the low byte of Num, so 300 arrives as 44.
     */
    public static void DEBUG(int Num){
    	byte data[] = new byte[2];
    	data[0] = 'd';
    	data[1] = (byte)Num;
    	DBG_SEND(0x02, data);    	    	
    }
    /**
     * Sends 'w' and the 32 bits of Num low byte first: 0x12345678 gives 'w',0x78,0x56,0x34,0x12.
     */
    public static void DWORD(int Num){
    	byte data[] = new byte[0x05];
    	data[0] = 'w';
    	data[1] = (byte)Num;
    	Num = Num >> 8;
    	data[2] = (byte)Num;
    	Num = Num >> 8;
    	data[3] = (byte)Num;
    	Num = Num >> 8;
    	data[4] = (byte)Num;
    	DBG_SEND(0x05, data);    	    	
    }
    public static void SYS_DEC(int Num){
    	String data = String.format("%d", Num);
        STRING(data);
    }
    /**
     * Frames text as 's', each char as two bytes low first, then 0x20 and three zero bytes: "hi"
     * yields 's','h',0,'i',0,0x20,0,0,0, length 9. Msg must not be empty, since charAt(0) is read
     * before the length is checked.
     */
    public static void STRING(String Msg){
        short u16,i,w;
        if(Msg!=null){
			byte b[] = new byte[0x05+Msg.length()*2];
			b[0] = 's';
			for(u16=0,i=0x01;;){
				w = (short)Msg.charAt(u16);
				b[i++] = (byte)w;
				b[i++] = (byte)(w>>8);
				if(++u16>=Msg.length()){
					break;
				}
			}
			// Caps the text at 100 characters so the message never exceeds 205. A 150-character
			// string gives i = 301, which is cut to 201.
			if(i>201){
				i = 201;
			}
			b[i++] = 0x20;
			b[i++] = 0;
			b[i++] = 0;
			b[i++] = 0;
			DBG_SEND(i,b);
		}
	}
	//----------------------------------------------------------------------------------------
	// 把[BUFF8]当中的数据转换成ASCII码，传送到调试程序当中观察
	// 缓冲区的转换长度是 leng * 2
    //----------------------------------------------------------------------------------------
    public static void DBUFF8(int leng,int addr,byte[] p_data){
	    int i;
	    byte bb,n1;
	    byte b[] = new byte[leng*4+5];
	    b[0] = 's';
	    i = 1;
	    leng = leng*4;
	    if(leng>200){
	    	leng = 200; // 与STRING一样, 消息不超过205字节
	    }
	    do{
	    	// The signed shift can set high bits, but HEX_ASCII keeps only the low nibble: 0xA5
	    	// gives 'A' here and '5' below.
	    	bb = (byte)(p_data[addr]>>4);
	    	n1 = HEX_ASCII(bb);
	    	b[i++] = n1;
	    	b[i++] = 0;
	    	n1 = HEX_ASCII(p_data[addr]);
	    	b[i++] = n1;
	    	b[i++] = 0;
	    	addr++;
	    }while(i<leng);
	    b[i++] = 0x20;
	    b[i++] = 0;
	    b[i++] = 0;
	    b[i++] = 0;
	    DBG_SEND(i,b);
    }
    public static void CHECK_USE_TIME_START(){
    	checkUseTimeStart = System.currentTimeMillis();
    }
    /**
     * 250 ms gives "250毫秒"; 1234 ms gives "1.234秒".
     */
    public static String CHECK_USE_TIME_SHOW(){
    	long useTime;
    	String strShow;
    	useTime = System.currentTimeMillis() - checkUseTimeStart;
    	if(useTime < 1000){
    		strShow = String.format("%d毫秒", useTime);
    	}else{
    		strShow = String.format("%d.%03d秒",useTime/1000,useTime%1000);
    	}
    	return strShow;
    }
    /**
     * Copies i bytes from id1 at addr1 into id2 at addr2, source first; the do-while copies at
     * least one byte even when i is 0.
     */
    public static void COPY_BUFF8(int i,int addr1,byte[] id1,int addr2,byte[] id2){
	    int j;
	    j = 0;
	    do{
	    	id2[j+addr2] = id1[j+addr1];
	    }while((++j)<i);
    }
    /**
     * Writes the low byte of j into ii bytes of id2 from addr, at least one.
     */
    public static void FILL_BUFF8(int j,int ii,int addr,byte[] id2){
	    int i;
	    i = 0;
	    do{
	    	id2[i+addr] = (byte)j;
	    }while((++i)<ii);
    }
    public static void CLEAR_BUFF8(int i,int addr,byte[] id2){
	    int j;
	    j = 0;
	    do{
	    	id2[j+addr] = 0;
	    }while((++j)<i);
	}
    /**
     * Returns 1 at the first differing byte and 0 when all i match; the first pair is compared
     * even when i is 0.
     */
    public static int COMP_BUFF8(int i,int addr1,byte[] id1,int addr2,byte[] id2){
	    int dd,j;
	    j = 0;
	    do{
	    	dd = id2[j+addr2];
	        if(dd!=id1[j+addr1]){
	    	    return 1;
	        }
	    }while((++j)<i);
	    return  0;
	}
    /**
     * Reads 16 bits low byte first. The (short) cast sign-extends when the high byte is 0x80 or
     * above: bytes 0x34,0x92 give 0xFFFF9234; masking with 0xFFFF yields 0x9234.
     */
    public static int BUFF8_WORD(int addr,byte[] DataBuf8){
	    int r0;
	    r0 = DataBuf8[addr] & 0xFF;
		addr++;
		r0 = r0 | (short)((DataBuf8[addr]<<8) & 0xFF00);
	    return r0;
	}
	/**
	 * Bytes 0x78,0x56,0x34,0x12 give 0x12345678; each mask discards the sign extension of its
	 * shifted byte.
	 */
	public static int BUFF8_DWORD(int addr,byte[] DataBuf8){
		int r0,r1;
		r0 = DataBuf8[addr] & 0xFF;
		addr++;
		r0 = r0 | ((DataBuf8[addr]<<8) & 0x0000FF00);
		addr++;
		r1 = ((DataBuf8[addr]<<16) & 0x00FF0000);
		addr++;
		r1 = r1 | ((DataBuf8[addr]<<24) & 0xFF000000);
		return r0 | r1;
	}
    public static void WORD_BUFF8(int ss,int addr,byte[] DataBuf8){
      	DataBuf8[addr] = (byte)ss;
    	addr++;
    	DataBuf8[addr] = (byte)(ss>>8);
	}
    public static void DWORD_BUFF8(int ll,int addr ,byte[] DataBuf8){
      	DataBuf8[addr] = (byte)ll;
    	addr++;  	
    	ll = ll >> 8;
      	DataBuf8[addr] = (byte)ll;
    	addr++; 
    	ll = ll >> 8;
      	DataBuf8[addr] = (byte)ll;
    	addr++; 
    	ll = ll >> 8;
      	DataBuf8[addr] = (byte)ll;
	}
	/**
	 * Parses digits from offset i, accepting '-' only as the first char and stopping at any other
	 * non-digit or the string end. ("x-42a", 1) reads '-', '4', '2', stops at 'a' and returns -42.
	 * i must lie inside str.
	 */
	public static long STRING_DEC64(int i,String str){
	    char t;
	    byte sign;
	    long nNum;
	    int j;
	    sign = 0;
	    nNum = 0;
	    j = 0;
	    for(;;){
	    	t = str.charAt(j+i);
        	if((j==0)&&(t=='-')) sign = 1;
	        else if(t<'0'){
		    	break;
	        }else if(t>'9'){
		        break;
	        }else{
		        nNum = (nNum * 10);
		        nNum = nNum + (long)(t-'0');
	        }
        	if((++j)+i>=str.length()){
	    	    break;
        	}
    	}
    	if(sign>0) nNum = 0 - nNum;
    	return nNum;
	}
	/**
	 * Stores the low byte of each char from dd onward and always returns 1; t must not be empty.
	 */
	public static int STRING_BUFF8(String t,int dd,byte[] DataBuf8){
	    byte b0;
	    int i;		
		i = 0;
		for(;;){
			b0 = (byte)t.charAt(i);
			DataBuf8[dd++] = b0;
			i++;
			if(i>=t.length()){
				break;
			}
		}
	    return 1;
	}
	/**
	 * i is a byte count. When it is 0, the length is found from a pair of zero bytes, up to 1024.
	 * The result is the i/2 characters decoded.
	 */
	public static String BUFF8_STRING(int i,int pData,byte[] DataBuf8){
	    long j,k;
	    char[] chNum;
	    // The scan steps by 2 looking for a 00 00 pair: bytes 'A',0,'B',0,0,0 give i 4, j 2 and
	    // "AB".
	    if(i == 0){
	    	for(i=0;;){
	    		if((DataBuf8[pData+i]==0)&&(DataBuf8[pData+i+1]==0)){
	    			break;
	    		}
	    		i = i + 2;
	    		if(i>=1024){
	    			break;
	    		}
	    	}
	    }
		// chNum holds i chars, but only the first i/2 are filled and returned; an odd i drops its
		// last byte.
		chNum = new char[i];
	    j = (i/2);
		for(i=0;i<j;){
			// The byte at pData+1 becomes the high half and the byte at pData the low half.
			chNum[i] = (char)(DataBuf8[pData+1]&0xFF);
			k = ((chNum[i]<<8)&0xFF00);
			chNum[i] = (char)(DataBuf8[pData]&0xFF);
			chNum[i] = (char)(chNum[i]|k);
			pData = pData + 2;
			if((++i)>=j){
				break;
			}
		}
    	return String.valueOf(chNum,0,(int)j);
	}
	/**
	 * Each byte is cast as signed, so a byte of 0x80 or above becomes a char from 0xFF80 to
	 * 0xFFFF, not 0x80 to 0xFF. A first byte of 0 with i 0 returns "".
	 */
	public static String ASCII_STRING(int i,int pData,byte[] DataBuf8){
	    long j;
	    char[] chNum;
	    if(i == 0){
	    	for(i=0;;){
	    		if((DataBuf8[pData+i]==0)){
	    			break;
	    		}
	    		i = i + 1;
	    		if(i>=1024){
	    			break;
	    		}
	    	}
	    }
		chNum = new char[i];
		for(j=0;j<i;){
			chNum[(int)j] = (char)DataBuf8[pData+(int)j];
			if((++j)>=i){
				break;
			}
		}
    	return String.valueOf(chNum);
	}
	/**
	 * The first byte is the character count, followed by characters with the low byte first. A
	 * count of 0 or a byte of 0x80 or above returns null.
	 */
	public static String GET_KBA_STRING_BUFF8(int pData,byte[] DataBuf8){
	    long j,k;
	    char[] chNum;
	    // 512 chars covers any count, since the signed count byte is at most 127; bytes
	    // 2,'h',0,'i',0 give "hi".
	    chNum = new char[256*2];
	    j = DataBuf8[pData];
	    if(j>0){
	    	k = 0;
	    	for(pData++;;){
				chNum[(int)k] = (char)(DataBuf8[pData]&0xFF|((DataBuf8[pData+1]<<8)&0xFF00));
				pData = pData + 2;
				if((++k)>=j){
					break;
				}
	    	}
	    	return String.valueOf(chNum,0,(int)j);
	    }else{
	    	return null;
	    }
	}
   /**
    * Bit 0x01 of where asks for the date, 0x02 for the time, and 0x40 drops the year. Only where
    * equal to exactly 1 reads the date at pBuf; any other value with bit 0 set, such as 3 or 0x41,
    * reads it at pBuf+2, leaving pBuf for the time word.
    */
   public static String DATE_TIME_STRING(int where,int pBuf,byte[] DataBuf8){
	    int date,time;
	    String Str = new String();
	    if((where&0x1)>0){
	    	if((where&0x80)>0){
	    		date = BUFF8_WORD(pBuf+0x2,DataBuf8);
	    	}else{
	    		if(where==1){
	    			date = BUFF8_WORD(pBuf,DataBuf8);
	    		}else{
	    			date = BUFF8_WORD(pBuf+0x2,DataBuf8);
	    		}
	    	}
	    	if((where&0x40)==0){
	    		// A date counts 372 per year from 2010 and 31 per month: 5000 gives 2023,
	    		// remainder 164, month 164/31+1 = 6, day 164%31+1 = 10, so "2023-06-10 ".
	    		Str += String.format("%d-",(date/372)+2010);	    		
	    	}
	    	date = date % 372;
	    	Str += String.format("%02d",(date/31)+1);
	    	Str += String.format("-%02d ",(date%31)+1);
	    }
	    if((where&0x2)>0){
	    	// Time counts 2-second units: 25000 gives 13 hours, remainder 1600, 53 minutes and
	    	// (1600%30)*2 = 20 seconds, so "13:53:20".
	    	time = BUFF8_WORD(pBuf+0x00,DataBuf8) & 0xFFFF;
	    	Str += String.format("%02d",time/1800);
	    	time = time % (30*60);
	    	Str += String.format(":%02d",time/30);
	    	Str += String.format(":%02d",(time%30)*2);
	    }
	    return Str;
	}
	/**
	 * Writes at pBuf what GET_KBA_STRING_BUFF8 reads: the count byte, then at most table
	 * characters, and returns the bytes written. For example, "abc" with table 2 stores 2, writes
	 * and returns 5.
	 */
	public static short SET_KBA_STRING_BUFF8(int table,String Str,int pBuf,byte[] DataBuf8){
	    int leng,start;
	    leng = Str.length();
	    leng = leng*2;
	    start = pBuf++;
    	if(leng>0){
    		table = table*2;
    		if(leng>table){
    			leng = table;
    		}
    		leng = leng+pBuf;
    		int i = 0;
    		for(;;){
				DataBuf8[pBuf++] = (byte)Str.charAt(i);
				DataBuf8[pBuf++] = (byte)(Str.charAt(i)>>8);
				i++;
    			if(pBuf>=leng) break;
    		}
    	}
    	// pBuf-start is 1 plus 2 per char, so halving it gives the char count; an empty Str stores
    	// 0 and returns 1.
    	DataBuf8[start] = (byte)((pBuf-start)/2);
       	return (short)(pBuf-start);
	}
	public static String IPADDR_STRING(int pBuf){
		return String.format("%d.%d.%d.%d",pBuf&0xFF,(pBuf>>8)&0xFF,(pBuf>>16)&0xFF,(pBuf>>24)&0xFF);
	}
	public static String IPADDR_STRING(int index,byte[] data){
		int pBuf;
		pBuf = data[index]&0xFF;
		index++;
		pBuf = pBuf | ((data[index]&0xFF)<<8);
		index++;
		pBuf = pBuf | ((data[index]&0xFF)<<16);
		index++;
		pBuf = pBuf | ((data[index]&0xFF)<<24);
		return String.format("%d.%d.%d.%d",pBuf&0xFF,(pBuf>>8)&0xFF,(pBuf>>16)&0xFF,(pBuf>>24)&0xFF);
	}

/**
 * Pairs of code and symbol: each even entry is a char whose value is the code ('%' 37, '&' 38,
 * '\'' 39, '(' 40), and the odd entry after it is that code's symbol.
 */
private static byte[] Tab_NetNameSymbol = {'%','-','&','_','\'','.','(','@'};
	/**
	 * One pair per code from 42: "cn" is 42, up to "uk" at 49.
	 */
	private static byte[] Tab_NetNameCombo2 = {'c','n','c','c','p','w','l','a','m','e','s','o','h','k','u','k'};
	/**
	 * One triple per code from 50: "com" is 50, up to "tel" at 55.
	 */
	private static byte[] Tab_NetNameCombo3 = {'c','o','m','n','e','t','o','r','g','g','o','v','b','i','z','t','e','l'};

    //----------------------------------------------------------------------------------------
    // 网络名称压缩编码：每个字符用6个bit表示，每4个字符占3个字节
    // 数字、字母和部分符号各用一个代码表示
    // "."后面常用的两个或三个字母(如".cn"、".com")合并为一个代码
    //----------------------------------------------------------------------------------------
	public static void FIX_NET_NAME_ENCODE(int leng,String Str,int pBuf,byte[] DataBuf8){
	    int flag,i,n,code,k;
	    flag = 0;
	    i = 0;
	    n = 0;
	    code = 0;
	    // 与C代码一样，字符串后面带结束符0
	    Str = Str + "\0\0\0";
	    do{
	    	if(flag==0){
	    		code = 0;
	    		if(i<Str.length()){
	    			code = Str.charAt(i);
	    		}
	    		if(code<32){
	    			// 字符串结束，后面全部用当前代码填充
	    			flag = 1;
	    		}else if((code>='0')&&(code<='9')){
	    			code = code-'0'+1;
	    		}else if((code>='a')&&(code<='z')){
	    			code = code-'a'+11;
	    		}else if((code>='A')&&(code<='Z')){
	    			code = code-'A'+11;
	    		}else{
	    			// A '.' that starts no listed suffix is encoded as its symbol code.
	    			if((code=='.')&&(Str.charAt(i+1)>' ')&&(Str.charAt(i+2)>' ')){
	    				for(k=0;;){
	    					if((Tab_NetNameCombo2[k]==Str.charAt(i+1))&&(Tab_NetNameCombo2[k+1]==Str.charAt(i+2))){
	    						code = 42+k/2;
	    						flag = 1;
	    						i = i+2;
	    						leng = leng+2;
	    						break;
	    					}
	    					k = k+2;
	    					if(k>=Tab_NetNameCombo2.length){
	    						break;
	    					}
	    				}
	    				if((flag==0)&&(Str.charAt(i+3)>' ')){
	    					for(k=0;;){
	    						if((Tab_NetNameCombo3[k]==Str.charAt(i+1))&&(Tab_NetNameCombo3[k+1]==Str.charAt(i+2))&&(Tab_NetNameCombo3[k+2]==Str.charAt(i+3))){
	    							code = 50+k/3;
	    							flag = 1;
	    							i = i+3;
	    							leng = leng+3;
	    							break;
	    						}
	    						k = k+3;
	    						if(k>=Tab_NetNameCombo3.length){
	    							break;
	    						}
	    					}
	    				}
	    			}
	    			if(flag==0){
	    				// Symbols outside the table get 0, which the decoder reads as the end.
	    				code = FixNetNameSymbol(0,code);
	    			}
	    			flag = 0;
	    		}
	    	}
	    	// Codes stay below 64, so these three bytes keep their top two bits clear for the
	    	// fourth code.
	    	if((++n)<4){
	    		DataBuf8[pBuf++] = (byte)code;
	    	}else{
	    		// 第4个字符分散放到前3个字节的高2位
	    		n = 0;
	    		// Code 50 (110010) puts 0x80 into pBuf-3, 0x00 into pBuf-2 and 0xC0 into pBuf-1.
	    		DataBuf8[pBuf-3] |= (code<<6)&0xC0;
	    		DataBuf8[pBuf-2] |= (code<<4)&0xC0;
	    		DataBuf8[pBuf-1] |= (code<<2)&0xC0;
	    	}
	    }while((++i)<leng);
	}
	/**
	 * Every fourth code is rebuilt from the top bits of the three bytes before it without taking a
	 * byte. Decoding stops at code 0 or when a byte past pBuf+leng is needed; letters come back
	 * lower case.
	 */
	public static String FIX_NET_NAME_DECODE(int leng,int pBuf,byte[] DataBuf8){
	    char[] chNum;
	    int j,n,end,code,k;
	    chNum = new char[leng*4];
	    j = 0;
	    n = 0;
	    end = pBuf+leng;
	    for(;;){
	    	if((n&3)!=3){
	    		if(pBuf>=end){
	    			break;
	    		}
	    		// The 0x3F mask drops the bits holding the fourth code.
	    		code = DataBuf8[pBuf++]&0x3F;
	    	}else{
	    		// 第4个字符取自前3个字节的高2位
	    		code = ((DataBuf8[pBuf-3]>>6)&0x03)|((DataBuf8[pBuf-2]>>4)&0x0C)|((DataBuf8[pBuf-1]>>2)&0x30);
	    	}
	    	if(code==0){
	    		break;
	    	}
	    	if(code<11){
	    		code = code-1+'0';
	    	}else if(code<37){
	    		code = code-11+'a';
	    	}else if(code<42){
	    		code = FixNetNameSymbol(code,0);
	    	}else if(code<50){
	    		k = (code-42)*2;
	    		chNum[j++] = '.';
	    		chNum[j++] = (char)Tab_NetNameCombo2[k+0];
	    		code = Tab_NetNameCombo2[k+1];
	    	}else{
	    		k = (code-50)*3;
	    		chNum[j++] = '.';
	    		chNum[j++] = (char)Tab_NetNameCombo3[k+0];
	    		chNum[j++] = (char)Tab_NetNameCombo3[k+1];
	    		code = Tab_NetNameCombo3[k+2];
	    	}
	    	chNum[j++] = (char)code;
	    	n++;
	    }
	    return String.valueOf(chNum,0,j);
	}
	 /**
	  * Maps the low nibble of j to '0'-'9' or 'A'-'F': 0x3C gives 'C'.
	  */
	 public static byte HEX_ASCII(byte j){
		    byte i;
		    j = (byte)(j & 0x0F);
		    if(j<10){
		    	i = (byte)('0');
		    	i = (byte)(i+j);
		    }else{
		    	i = (byte)('A');
		    	i = (byte)(i+(j-(byte)10));
		    }
		    return i;
		}
    public static void DeleteFile(String infile)  { 
        File file = new File (infile);  
        if(file.exists()){  
            file.delete();//删除文件  
        }  
     }  
    // 符号与代码互相转换：i>0时把代码转成符号，w>0时把符号转成代码
    private static byte FixNetNameSymbol(int i,int w){
       	int j;
       	for(j=0;;){
       		if((i>0)&&(Tab_NetNameSymbol[j]==i)) return Tab_NetNameSymbol[j+1];
       		if((w>0)&&(Tab_NetNameSymbol[j+1]==w)) return Tab_NetNameSymbol[j];
       		j = j + 2;
       		if(j>=Tab_NetNameSymbol.length){
       			break;
       		}
       	}
       	return 0;
    }
    /**
     * Synchronized, so concurrent callers claim distinct slots and regions of dataBuffer; the
     * sender reads the volatile indices without this lock. The listener sees every frame, but a
     * frame enters the ring only with a port set, a free slot and room that leaves the oldest
     * unsent frame intact.
     */
    private static synchronized void DBG_SEND(int leng,byte[] p_data){
        if(listener!=null) listener.putListener(leng,p_data);
        // 队列已满, 或这条会盖住尚未发出的数据时, 不再放入队列
        if((port>0)&&(dataBuffer!=null)&&(((inFifoIndex+1)%FIFO_RING_MAX)!=outFifoIndex)
                &&((inFifoIndex==outFifoIndex)||(dataStart>addrBuffer[outFifoIndex])||(dataStart+leng<=addrBuffer[outFifoIndex]))){
    	    COPY_BUFF8(leng,0,p_data,dataStart,dataBuffer);
    	    lengBuffer[inFifoIndex] = (short)leng;
    	    addrBuffer[inFifoIndex] = dataStart;
    	    // Each frame is followed by a 4-byte gap. At 3730, a 9-byte frame moves dataStart to
    	    // 3743; 3743+260 exceeds 4000, so the next frame starts at 0.
    	    dataStart = (short)(dataStart + leng + 4);
    	    if((dataStart + SEND_BUFF_TDP+4)>SEND_BUFF_MAX){
    		    dataStart = 0;
    	    }
    	    // Each slot pairs an offset and a length in dataBuffer. The ring has 32 slots, and one
    	    // stays free so that a full ring is not taken for an empty one.
    	    inFifoIndex++;
    	    if(inFifoIndex==FIFO_RING_MAX){
    		    inFifoIndex = 0;
    	    }
    	    signal.countDown();	    
        }
    }
    
    private static String filePath;
    /**
     * dataStart never exceeds 3740 after the wrap test, so 256 more bytes still fit in the
     * 4096-byte dataBuffer.
     */
    private static final int SEND_BUFF_MAX = 4000;
    private static final int SEND_BUFF_TDP = 256;
    private static final int FIFO_RING_MAX = 32;
    //----------------------------------------------------------------------------------------
    // 网络调试
    //----------------------------------------------------------------------------------------
    private static MessageListener listener;
	/**
	 * systemClosed and the ring indices are volatile because DBG_SEND and the sender thread each
	 * read what the other writes.
	 */
	private static volatile byte 	systemClosed;
    private static volatile byte   	inFifoIndex;
    private static volatile byte		outFifoIndex;
    private static int 	port = 0;
    /**
     * Next free offset in dataBuffer; only DBG_SEND and INITIALIZE change it.
     */
    private static short	dataStart;
    private static long  	checkUseTimeStart;
    /**
     * Per-slot offset of each queued frame in dataBuffer, paired with lengBuffer.
     */
    private static short[] addrBuffer;
    private static volatile CountDownLatch signal;
    private static short[] lengBuffer;
    private static byte[] dataBuffer;
    private static String serverIp;
 }
