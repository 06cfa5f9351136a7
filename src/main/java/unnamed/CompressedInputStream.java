/*
 * Streams LZSS-decompressed bytes from another stream. A 4096-byte ring dictionary and the state
 * of a partial copy are kept in fields, so decoding can pause and resume across read calls. Each
 * flag byte covers eight tokens, low bit first: a set bit is one literal byte, and a clear bit is
 * a two-byte back-reference that copies earlier output from the dictionary.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class CompressedInputStream extends InputStream {
    public static final byte[] MAGIC_BANG = {'s', 'l', 'h', '!'};   // LZSS压缩数据头
    public static final byte[] MAGIC_DOT = {'s', 'l', 'h', '.'};    // LZSS压缩数据头

    //-------------------------------- LZSS --------------------------------
    private int slhPos = 0;     //当前读取值
    private int slhCopy = 0;    //已拷贝长度
    private int slhIndex = 0;   //拷贝指针
    private int slhLen = 0;     //拷贝长度
    private int flags = 0;      //标记
    private int index = 0;      //dict当前字符指针
    private InputStream in = null;
    private byte[] dict = null;
    /**
     * 0 before any token, 1 after a literal, 2 during or after a back-reference copy. Only state 0
     * resets index and flags at the start of read.
     */
    private int slhState = 0;

    // 顺序解压
    public CompressedInputStream(InputStream source) {
        in = source;
        // 4113 slots are allocated, but indices are masked with 0xFFF, so only the first 4096 are
        // used.
        dict = new byte[4113];
    }

    public final int read(byte[] out, int off, int max) throws IOException {
        int len = 0;    //解压原始长度

        //首次读取时初始化
        if (slhState == 0){
            index = 4078;
            flags = 0;
        }
        while (max > 0) {
            // A copy cut short by max resumes here on the next call, because slhCopy and slhLen
            // are fields.
            if (slhState == 2 && slhCopy <= slhLen) {
                //从字典中拷贝
                slhPos = dict[slhIndex + slhCopy & 0xFFF];
                dict[index++] = (byte)slhPos;
                out[off++] = (byte)slhPos;

                index = index & 0xFFF;
                slhCopy += 1;
                max--;
                len++;
            }else{
                flags >>>= 1;
                // Bit 8 comes from the 0xFF00 ORed in below, and it stays set for eight shifts, so
                // a new flag byte is read once every eight tokens.
                if ((flags & 0x100) == 0) {
                    slhPos = in.read();
                    if (slhPos == -1) {
                        break;
                    }
                    flags = slhPos | 0xFF00;
                }

                if ((flags & 0x01) == 1) {
                    slhPos = in.read();
                    if (slhPos == -1) {
                        break;
                    }
                    
                    dict[index++] = (byte)slhPos;
                    index = index & 0xFFF;
                    
                    out[off++] = (byte)slhPos;
                    
                    len += 1;
                    max--;
                    
                    slhState = 1;
                    
                } else {
                    if((slhIndex = in.read()) == -1){
                        break;
                    }
                    
                    if((slhLen = in.read()) == -1){
                        break;
                    }
                    
                    // 高4位并入拷贝指针
                    slhIndex |= ((slhLen & 0xF0) << 4);

                    // 低4位为拷贝长度
                    slhLen = (slhLen & 0xF) + 2;
                    
                    // The copy runs while slhCopy <= slhLen, that is slhLen + 1 bytes. Example:
                    // bytes 0x10 and 0x25 give slhIndex 0x210 and slhLen 7, so 8 bytes are copied
                    // starting at position 0x210.
                    slhCopy = 0;
                    
                    slhState = 2;
                }
            }
        }
        
        // -1 means the end came before anything was produced. A short read still returns its count.
        return (len == 0 && max > 0)?-1:len;
    }

    // 字节读取
    public final int read() throws IOException {   
        byte b[] = new byte[1];
        int slhRet = read(b, 0, 1);
        if(slhRet == -1){
            return -1;
        }

        // Masking the signed byte to 0..255 keeps -1 meaning only end of stream.
        return (b[0])&0xFF;
    }

    public final void close() throws IOException {
        in.close();
    }
}
