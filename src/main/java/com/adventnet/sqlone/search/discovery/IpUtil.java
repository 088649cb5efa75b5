package com.adventnet.sqlone.search.discovery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This utility class deals with IP address manipulation by offering a set of
 * common manipulation utilities.
 */
public class IpUtil
{
    private String osName = System.getProperty("os.name");
    private static List ipList = null;
    private static Logger logger = Logger.getLogger(IpUtil.class.getName());
    /**
     * When false, getDNSName returns its input unchanged.
     */
    private static boolean enableDNS = true;
    /**
     * Used only as the monitor for serializing Linux DNS lookups.
     */
    private static Integer syncDNSName = new Integer(0);
    /**
     * Lookup table for digits 0 to 9, used by byteToString.
     */
    private static final char[] DIGIT = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
    /**
     * Convenience method to check Reachability of the host .
     * 
     * @param host - Natted IP or hostname.
     * @return boolean true - If ping successful.
     * @throws Exception
     */
    public boolean pingHost(String host) throws Exception 
    {
        logger.entering("IpUtil", "pingHost", new Object[]{host});
        boolean bReturningValue = false;
        try
        {
           // A refused connection also means that the host answered.
           if ((osName.startsWith("Linux")) || (osName.startsWith("SunOS"))) 
           {
                try
                {
                   Socket s = new Socket();
                   try
                   {
                       // Any answer from port 11000 counts, even a refused connection. An
                       // unreachable host or network (any other SocketException), a timeout after
                       // 100 ms and an unresolvable host give false.
                       s.connect(new InetSocketAddress(host,11000),100);
                       bReturningValue = true;
                   }
                   catch (ConnectException ce)
                   {
                       bReturningValue = true;
                   }
                   catch (SocketException se)
                   {
                       bReturningValue = false;
                   }
                   catch (Exception ex)
                   {
                       bReturningValue = false;
                   }
                   finally
                   {
                       if (s != null)
                        {
                            s.close();
                        }
                   }
                   return bReturningValue;
               }
               catch (IOException ex) 
               {
                   throw new Exception(ex.getMessage(), ex);
               }
           }
           else 
           {
                // ping relies on this exception to fall back to the system ping command.
                throw new Exception("Operation Not Supported");
           }
        }
        finally
        {
            logger.exiting("IpUtil", "pingHost", new Boolean(bReturningValue));
        }
    }
    
    /**
     * Check Reachability of the host
     *
     * @param host - Natted IP or hostname
     * @return true - If ping successful.
     * @throws Exception
     */
    public boolean ping(String host) throws Exception
    {
        try
        {    
            return pingHost(host);
        }
        catch (Exception e)
        {
            // Runs "ping -n 1 -w 10": one echo request, 10 ms wait. Success means the output
            // contains "Reply from".
            logger.log(Level.FINEST,"OS is windows to exec will be used ");
            boolean bReturningValue = false;
            try 
            {
                Pattern p = null;
                String result = null;
                if (osName.equals("Windows 2000")) 
                {
                    result = executeCommand(host, "ping -n 1 -w 10 ");
                    p = Pattern.compile("Reply\\p{Blank}from");
                }
                else if (osName.equals("Windows NT")) 
                {
                    result = executeCommand(host, "ping -n 1 -w 10 ");
                    p = Pattern.compile("Reply\\p{Blank}from");
                }
                else if (osName.equals("Windows XP")) 
                {
                    result = executeCommand(host, "ping -n 1 -w 10 ");
                    p = Pattern.compile("Reply\\p{Blank}from");
                }
                Matcher m = p.matcher(result);
                bReturningValue = m.find();
                return bReturningValue;
            }
            catch (Exception ex)
            {
                throw ex;
            }
        }
    }
    
    /**
     * Method to execute the command
     * @return the result of the command
     */  
    public String executeCommand(String host, String command) throws Exception 
    {
       logger.entering("IpUtil", "executeCommand", new Object[]{host, command});
       StringBuffer output = new StringBuffer();
       try 
       {
               String cmdStr = null;
               StringTokenizer cmdTokens = new StringTokenizer(command);
               List cmdArgs = new ArrayList();
               while (cmdTokens.hasMoreTokens())
               {
                   cmdArgs.add(cmdTokens.nextToken());
               }
               if(host != null)
               {
                   // A host that starts with "-" would be read by the command as an option, so it
                   // is rejected before anything runs.
                   if (host.trim().startsWith("-"))
                   {
                       throw new Exception("Invalid host " + host);
                   }
                   cmdStr = command+host;
                   cmdArgs.add(host);
               }
               else
               {
                   cmdStr = command;
               }
               logger.log(Level.FINEST," Command String formed is {0} ",cmdStr);
               // The command is split on whitespace and run as an argument array with no shell, so
               // the host always stays a single argument.
               Process p = Runtime.getRuntime().exec((String[]) cmdArgs.toArray(new String[cmdArgs.size()]));
               ErrReader outputReader = new ErrReader(this);
               outputReader.sBuf = output;
               outputReader.proc = p;
               outputReader.start();
               // This thread drains the error stream while ErrReader drains the other stream into
               // the same buffer, so neither pipe fills and blocks the process. Lines from the two
               // streams may interleave in any order.
               BufferedReader errorReader =  new BufferedReader(new InputStreamReader(p.getErrorStream()));               
               while (true) {
                       if (errorReader.ready()) {
                           String tempStr = errorReader.readLine();
                         output.append(tempStr+"\n");
                       } else {
                               try {
                                       p.exitValue();
                                       break;
                               } catch (IllegalThreadStateException itse) {
                                       try {
                                               Thread.sleep(100L);
                                       } catch (InterruptedException ie) {
                                       }
                               }
                       }
               }
               // Wait for the reader thread as well, so the returned text holds everything both
               // streams produced.
               try {
                       while (!outputReader.finished) {
                               Thread.sleep(100L);
                       }
               } catch (InterruptedException ie) {
               }
               errorReader.close();
               p.destroy();               
           return output.toString();
       } catch (IOException ex) {
           throw new Exception(ex.getMessage(), ex);
       } finally {
               logger.exiting("IpUtil", "executeCommand", output);
       }
    }
   
   private String byteToString(byte[] bytes) 
   {
        if (bytes == null || bytes.length == 0) 
        {
                return null;
        }
       // Each byte needs at most three digits plus a dot, so four chars per byte is enough.
       char[] chars = new char[bytes.length * 4];
       int i = 0, k;
       int j;
       for (k = 0; k < bytes.length; k++) 
       {
            j = bytes[k]&0xff;
            if (j > 99) 
            {
                    chars[i++] = DIGIT[j / 100];
                    j %= 100;
                    chars[i++] = DIGIT[j / 10];
                    j %= 10;
            } 
            else if (j > 9) 
            {
                    chars[i++] = DIGIT[j / 10];
                    j %= 10;
            }
            chars[i++] = DIGIT[j];
            chars[i++] = '.';
        }
        return new String(chars, 0, i - 1);
    }
    
    
   /**
    * Method to find the long value for the IP address
    * @param address
    * @return the long value for the IP address
    */
    public static long getAddrLong(String address) {
        logger.entering("IpUtil", "getAddrLong", address);
        int[] addr = getAddrArray(address);
        // 0 marks an invalid address. Callers cannot tell it apart from 0.0.0.0.
        if (addr == null) {
                logger.log(Level.WARNING, "Invalid network address argument. {0}", address);
                return 0;
        }
        long laddr = 0, shiftedOctet = 0;
        for (int i = 0; i < 4; i++) {
                shiftedOctet = 0;
                shiftedOctet = shiftedOctet | addr[i];
                shiftedOctet = shiftedOctet << (8 * (3 - i));
                laddr = laddr | shiftedOctet;
        }
        logger.exiting("IpUtil", "getAddrLong", new Long(laddr));     
        return laddr;
    }
    
    /**
     * Method to find the integer array of 4 elements that forms the IP address
     * @param address
     * @return the integer array of addresses
     */
    public static int[] getAddrArray(String address) {
        logger.entering("IpUtil", "getAddrArray", address);
        if (address == null) {
            logger.log(Level.WARNING, "NULL Address passed as an argument");
                return null;
        }
        // StringTokenizer skips empty tokens, so consecutive dots collapse. "1..2.3.4" is read as
        // 1.2.3.4.
        StringTokenizer st = new StringTokenizer(address, ".");
        // Exactly four numeric parts, each 0 to 255, or null is returned.
        if (st.countTokens() != 4) {
            logger.log(Level.WARNING, "Address {0} is not an IPv4 Address", address);
            return null;
        }
        int[] addr = new int[4];
        try {
                for (int i = 0; i < 4; i++) {
                        addr[i] = Integer.parseInt(st.nextToken());
                }
        } catch (NumberFormatException ne) {
            logger.log(Level.WARNING, "Invalid IPv4 Address passed as an argument, should be a number");
            return null;
        }
        for (int i = 0; i < 4; i++) {
                if (addr[i] < 0 || addr[i] > 255) {
                    logger.log(Level.WARNING, "Invalid IPv4 Address passed as an argument, more than a 8 bit value");
                        return null;
                }
        }
        logger.exiting("IpUtil", "getAddrArray", addr);
        return addr;
    }
    
    /**
     *Method to find the IP address from the long value
     * @param address
     * @return the IP address
     */
    public static String convertAddr(long address) {
        logger.entering("IpUtil", "convertAddr", new Long(address));     
        int[] addr = new int[4];
        
        for (int i = 0; i < 4; i++) {
                long la = (address >> (8 * (3 - i))) & 255;
                addr[i] = (int) la;
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append(addr[0]).append(".").append(addr[1]).append(".").append(addr[2])
                        .append(".").append(addr[3]);
        return sb.toString();
    }
    
    /**
     * Method to get the network address
     * @param ipaddr
     * @param netmask
     * @return the network address
     */
    public static String getNetAddr(String ipaddr, String netmask) {
        logger.entering("IpUtil", "getNetAddr", new Object[] {ipaddr, netmask});    
        if (ipaddr != null && netmask != null) {
                if (ipaddr.equals(netmask)) {
                        netmask = "255.255.255.0";
                }
                if (netmask.equals("255.255.255.255")) {
                        netmask = "255.255.255.0";
                }
                if (netmask.equals("0.0.0.0")) {
                        netmask = "255.255.255.0";
                }
        }
        long lNetmask = getAddrLong(netmask);
        long address = getAddrLong(ipaddr);
        long lNet = address & lNetmask;
        String str = convertAddr(lNet);
        logger.exiting("IpUtil", "getNetAddr", str);
        return str;
    }
    
    /**
     *  Gives the Number of valid IP addresses for a subnet.
     *  
     *  (NOT netmask) gives the number of IP addresses
     *  
     * @param net
     * @param netmask
     * @return the Number of valid IP address for a subnet
     */
    public static long getNumIPs(String net, String netmask) {
        logger.entering("IpUtil", "getNumIPs", new Object[] {net,netmask});    
        long allmask = getAddrLong("255.255.255.255");
        long lNetmask = getAddrLong(netmask);
        // if mask is 255.255.255.255 number of IP's is zero
        if (lNetmask == allmask) {
                return 0;
        }
        long lNet = getAddrLong(net);
        long nsize = allmask ^ lNetmask;
        if (lNetmask == 0 || lNet == 0 || lNetmask > allmask || nsize > allmask) {
            logger.log(Level.WARNING, "Invalid network address or netmask.  Net: {0} Mask: {1}", new Object[]{net,netmask});
            return 0;
        }
        logger.exiting("IpUtil", "getNumIPs", new Long(nsize));
        return nsize;
    }
    
    /**
     *  Method to get the default netmask from the net address.
     *  The default netmask is :
     *           with no CIDR :
     *                    Class A = 255.0.0.0
     *                    Class B = 255.255.0.0
     *                    Class C = 255.255.255.0
     * @param net
     * @return
     */
    public static String getDefaultNetMask(String net) {
        logger.entering("IpUtil", "getDefaultNetMask", net);    
        String netMask = null;
        if (net == null || net.indexOf(".") == -1)
        {
            logger.log(Level.WARNING, "Get Network Mask: Invalid network argument. {0}", net);
            return null;
        }
        int[] addr = getAddrArray(net);
        if (addr == null) {
            logger.log(Level.WARNING, "Get Network Mask: Invalid network argument. {0}", net);
            return null;
        }
        if (addr[0] < 128) {
                netMask = "255.0.0.0";
        } else if (addr[0] < 192) {
                netMask = "255.255.0.0";
        } else {
                netMask = "255.255.255.0";
        }
        logger.exiting("IpUtil", "getDefaultNetMask", netMask);
        return netMask;
    }
    
    
    /**
     * Method to get the DNS name for the given address
     * @param address
     * @return the DNS name
     */
    public static String getDNSName(String address) {
        String name;
        logger.entering("IpUtil", "getDNSName", address);    
        // With DNS disabled the address is returned as given, without lowercasing.
        if(!enableDNS)
        {
            logger.log(Level.FINEST,"DNS is not enabled, returning the same address");
            return address;
        }        
        try {
                // On Linux, lookups are serialized on one shared lock. Other systems resolve
                // concurrently.
                if (System.getProperty("os.name").startsWith("Linux")) {
                        synchronized (syncDNSName) {
                                InetAddress addr = InetAddress
                                                        .getByName(address);
                                        name = addr.getHostName().trim();
                        }
                }
                else {
                        InetAddress addr = InetAddress.getByName(address);
                                name = addr.getHostName().trim();
                }
        } catch (UnknownHostException uhe) {
                name = address;
        }
        logger.log(Level.FINEST," The DNS Name for the address {0} is {1}", new Object[]{address, name});
        // Names are lowercased so results can be compared without regard to case.
        return name.toLowerCase();
    }
    
    /**
     * Method to check whether the IP address is in the range netaddr
     * @param ipaddr
     * @param net
     * @param netmask
     * @return true, if IP address in the range,
     *             false, if IP is not in the range
     */
    public static boolean inNet(String ipaddr, String net, String netmask) {
        logger.entering("IpUtil", "inNet", new Object[] {ipaddr,net,netmask});
        long allmask = getAddrLong("255.255.255.255");
        long lNetmask = getAddrLong(netmask);
        long lNet = getAddrLong(net);
        lNet = lNet & lNetmask;
        long nsize = allmask ^ lNetmask;
        long laddr = getAddrLong(ipaddr);
        if (laddr == 0) {
                return false;
        }
        if (laddr < (lNet + nsize) && laddr >= lNet) {
                return true;
        }
        return false;
    }
    /**
         * Method to check whether the IP address is in the IP Range defined
         * @param sIpAddress
         * @param sLowAddress
         * @param sHighAddress
         * @return true, if IP is in range,
         *             false, if IP is not in range
         */
    public static boolean isAddressInRange(String sIpAddress, String sLowAddress,String sHighAddress)
    {

        logger.entering("IpUtil", "isAddressInRange", new Object[] {sIpAddress,sLowAddress,sHighAddress});
        // With no bounds at all every address passes. Otherwise both ends are inclusive, and an
        // unparseable bound becomes 0.
        if (sLowAddress == null  && sHighAddress == null)
        {
            return true;
        }
        long lCurIP = getAddrLong(sIpAddress);
    
        if (lCurIP == 0)
        {
            return false;
        }
        long lLowIP = getAddrLong(sLowAddress);
        long lHighIP = getAddrLong(sHighAddress);
        if ( (lCurIP <= lHighIP) && (lCurIP >= lLowIP))
        {
             return true;
        }
        return false;

   }
    
    /******************************************************
     * This method broadcast a datapacket as per the NetworkAddress and netmask specified
     * and get all those IP's which are active at the time calling this method
     * 
     * @param       networkAddress of the series to be broadcasted
     * @param       netmask of the series to be broadcasted
     * @param       timeout receive timeout in milliseconds
     * @return      the list of IP which are active
     * @throws      Exception 
     *******************************************************
     */
    public List performBroadcast(String networkAddress,String netmask,int timeout) throws Exception 
    {
        logger.entering("IpUtil", "performBroadcast", new Object[]{networkAddress,netmask,new Integer(timeout)});
        DatagramSocket socket = new DatagramSocket();
        try
        {
            DatagramPacket packet = new DatagramPacket(new byte[100],100);
            long ipAddress = getAddrLong(networkAddress);
            long netMask = getAddrLong(netmask);
            long broadAddress = ipAddress | ~netMask;
            packet.setAddress(InetAddress.getByName(convertAddr(broadAddress)));
            // Port 7 is the echo service. The 100-byte payload stays all zero.
            packet.setPort(7);
            socket.send(packet);
            return receive(socket,timeout);
        }
        finally
        {
            socket.close();
        }
    }
    /******************************************************
    * This method recieve the response of the broadcast packet
    * sent by the performBroadcast() method
    * 
    * @param       socket DatagramSocket to listen for response
    * @param       timeout receive timeout in milliseconds
    * @return      the list of IP which are active
    * @throws      IOException and SocketException
    *******************************************************
    */
    private List receive(DatagramSocket socket,int timeout) throws SocketException, IOException {
        int count = 0;
        List activeIps = new ArrayList();
        while(true)
        {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[100],100);
                socket.setSoTimeout(timeout);
                socket.receive(packet);
                String address = byteToString(packet.getAddress().getAddress());
                if(!address.equals("0.0.0.0") && !activeIps.contains(address))
                {
                    logger.log(Level.FINEST, "Address recieved from broadcast is {0}", address);
                    activeIps.add(address.trim());
                }
            } catch (InterruptedIOException timeoutEx) {
                // count is not reset when a packet arrives, so the loop ends at the sixth timeout
                // overall, not the sixth in a row.
                count++;
                if(count > 5)
                {
                    break;
                }
            }
        }
        return (activeIps);
    }
    static class ErrReader extends Thread {
        StringBuffer sBuf;
        Process proc;
        /**
         * Volatile so the thread polling in executeCommand sees the change. It is set in the
         * finally block, so that loop ends even after an IOException.
         */
        volatile boolean finished;

        ErrReader(IpUtil ipUtil) {
            sBuf = null;
            proc = null;
            finished = false;
        }

        public void run() {
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String tempStr;
            
            try {
                    while (true) {
                            if (reader.ready()) {
                                tempStr = reader.readLine();
                                sBuf.append(tempStr+"\n");
                            } else {
                                    try {
                                            proc.exitValue();
                                            break;
                                    } catch (IllegalThreadStateException itse) {
                                            try {
                                                    Thread.sleep(100L);
                                            } catch (InterruptedException ie) {
                                            }
                                    }
                            }
                    }
            } catch (IOException e) {
                    logger.log(Level.WARNING, "Error running command: {0}", e);             
            } finally {
                    finished = true;
                    try {
                            reader.close();
                    } catch (IOException ie) {
                            logger.log(Level.WARNING, "Error closing ErrorStream {0}", ie);
                    }
            }
        }
    }
    public static void main(String args[])
    {
        try
        {
            IpUtil ipm = new IpUtil();
            System.out.println(ipm.ping(args[0]));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
