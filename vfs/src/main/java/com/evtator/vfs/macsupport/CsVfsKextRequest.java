/*
 * Decodes one request message from the macOS kernel extension into typed fields and formats it for
 * logging. wrap reads a fixed header (type, sequence, process, user, group, node id) from a
 * received byte array. It then reads extra parameters whose layout depends on the request type.
 * The accessors expose these fields, and getContext bundles the caller identity. An instance can
 * be refilled by calling wrap again because every parameter field is reset first. toString,
 * getLogHead and getLogLevel turn the type code into a fixed-width label and a logging level, and
 * log writes the line through the shared logger.
 */
package com.evtator.vfs.macsupport;

import com.evtator.vfs.CsVfsContext;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fields hold whatever the latest wrap call read; before the first wrap they are all zero or null.
 */
final class CsVfsKextRequest
{
  private static final Logger logger = Logger.getLogger (CsVfsKextHandler.class.getName ());
  
  ///////////////////////////////
  //
  // constants
  //
  ///////////////////////////////

  static final int CmdNone                 = 0x0000;
  static final int CmdFsUnmount            = 0x0002;
  static final int CmdFsGetattr            = 0x0006;
  static final int CmdFsVGet               = 0x000A;
  
  static final int CmdVnLookup             = 0x0100;
  static final int CmdVnOpen               = 0x0300;
  static final int CmdVnClose              = 0x0400;
  static final int CmdVnGetattr            = 0x0500;
  static final int CmdVnRead               = 0x0700;
  static final int CmdVnReaddir            = 0x0c00;
  
  static final int CmdFsIsAlive            = 0x10000;

  
  ///////////////////////////////
  //
  // Members
  //
  ///////////////////////////////
  
  // cmd header
  private int         reqType;
  private int         reqSeq;
  private int         ctxPid;
  private int         ctxUid;
  private int         ctxGid;
  private long        ctxNodeId;

  // cmd parameters
  private String      nodePath;
  private int         mode;

  private long        offset;
  private long        readLen;

  private int         ioFlags;
  
  ///////////////////////////////
  //
  // initialization
  //
  ///////////////////////////////
  
  void wrap (byte[] ioBuf, int rcvLen)
      throws IndexOutOfBoundsException, BufferUnderflowException
  {
    // Buffer reads see only the first rcvLen bytes, so a message shorter than its type requires
    // throws BufferUnderflowException; fields use the platform's native byte order, not Java's
    // default big-endian.
    ByteBuffer byteBuf = ByteBuffer.wrap (ioBuf, 0, rcvLen);
    byteBuf.order (ByteOrder.nativeOrder ());
    
    this.reqType     = byteBuf.getInt ();
    this.reqSeq      = byteBuf.getInt ();
    this.ctxPid      = byteBuf.getInt ();
    this.ctxUid      = byteBuf.getInt ();
    this.ctxGid      = byteBuf.getInt ();
    this.ctxNodeId   = byteBuf.getLong ();
    
    // Reset every parameter so values from a previous request never carry over into one whose type
    // has fewer fields.
    this.nodePath  = null;
    this.mode      = 0;
    this.offset    = 0;
    this.readLen   = 0;
    this.ioFlags   = 0;
    
    // Lookup layout after the header: offset, length and path size as three 8-byte values, then
    // the UTF-8 path bytes starting at byte 52.
    if (this.reqType == CmdVnLookup) {
      this.offset                 = byteBuf.getLong();
      this.readLen                = byteBuf.getLong();
      
      // path size is given in bytes; offsets are converted to character counts for multi-byte paths
      long sizeOfPath             = byteBuf.getLong();
      // The path is decoded straight from the array at the current position, so the String
      // constructor throws IndexOutOfBoundsException if the size runs past the end of ioBuf; the
      // buffer position is not moved past the path.
      this.nodePath               = new String (ioBuf, byteBuf.position(), (int) sizeOfPath, StandardCharsets.UTF_8);
      
      // Character count differs from byte count only when the path holds multi-byte characters;
      // offset and readLen are then recomputed by decoding the bytes before and inside the slice.
      // Example: a/é is 4 bytes but 3 characters; with offset 2 and readLen 2, firstPart a/ keeps
      // offset 2 and lastPart é shrinks readLen to 1.
      if (this.nodePath.length () != (int) sizeOfPath) {
        String firstPart             = new String (ioBuf, byteBuf.position(), (int) this.offset, StandardCharsets.UTF_8);
        String lastPart             = new String (ioBuf, byteBuf.position()+(int) this.offset, (int) this.readLen, StandardCharsets.UTF_8);
        if (firstPart.length() != (int) this.offset) {
          this.offset =  firstPart.length();
        }
        if (lastPart.length() != (int) this.readLen) {
          this.readLen =  lastPart.length();
        }
      }
    }
    else if (this.reqType == CmdVnOpen || this.reqType == CmdVnClose) {
      // Open and close carry one 4-byte mode int right after the header.
      this.mode   = byteBuf.getInt ();
    }
    else if (this.reqType == CmdVnRead || this.reqType == CmdVnReaddir) {
      // Read and readdir carry offset and length as 8-byte values, followed by a 4-byte flags int.
      this.offset      = byteBuf.getLong ();
      this.readLen     = byteBuf.getLong ();
      this.ioFlags     = byteBuf.getInt ();
    };
  }
  
  ///////////////////////////////
  //
  // accessors
  //
  ///////////////////////////////

  final CsVfsContext getContext () { return new CsVfsContext (this.ctxPid, this.ctxUid, this.ctxGid); }
  final int getReqType () { return this.reqType; }
  final int getReqSeq () { return this.reqSeq; }

  final int getCtxPid () { return ctxPid; }
  final int getCtxUid () { return ctxUid; }
  final int getCtxGid () { return ctxGid; }
  final long getCtxNodeId () { return ctxNodeId; }
  
  final String getNodePath () { return this.nodePath; }
  
  final int getMode () { return this.mode; }
  final long getOffset () { return this.offset; }
  final long getReadLen () { return this.readLen; }
  final int getIoFlags () { return this.ioFlags; }
  
  ///////////////////////////////
  //
  // logging
  //
  ///////////////////////////////
  
  StringBuilder getLogHead (String direction)
  {
    // Builds the common prefix: tag, direction, the sequence number right-aligned in five columns,
    // and a ten-character type label; callers append the rest. Example: direction Rcv, sequence 42
    // and an open request give evtatorVFS: Rcv   42 VN_Open___.
    StringBuilder sb = new StringBuilder ("evtatorVFS:");
    sb.append (" ").append (direction);
    sb.append (String.format ("%5d", this.reqSeq));
    sb.append (
        this.reqType == CmdNone                 ? " ___INVALID"
      : this.reqType == CmdFsUnmount            ? " FS_Unmount"
      : this.reqType == CmdFsGetattr            ? " FS_Getattr"
      : this.reqType == CmdFsVGet               ? " FS_VGet___"
      : this.reqType == CmdVnLookup             ? " VN_Lookup_"
      : this.reqType == CmdVnOpen               ? " VN_Open___"
      : this.reqType == CmdVnClose              ? " VN_Close__"
      : this.reqType == CmdVnGetattr            ? " VN_Getattr"
      : this.reqType == CmdVnRead               ? " VN_Read___"
      : this.reqType == CmdVnReaddir            ? " VN_Readdir"
      : this.reqType == CmdFsIsAlive            ? " FS_IsAlive"
      : " ___INVALID"
    );
    
    return sb;
  }

  Level getLogLevel()
  {
    // Filesystem-level requests log at CONFIG, node-level ones at INFO, keep-alive checks at
    // FINEST, and CmdNone or unknown codes at WARNING.
    return
          this.reqType == CmdNone                 ? Level.WARNING
        : this.reqType == CmdFsUnmount            ? Level.CONFIG
        : this.reqType == CmdFsGetattr            ? Level.CONFIG
        : this.reqType == CmdFsVGet               ? Level.CONFIG
        : this.reqType == CmdVnLookup             ? Level.INFO
        : this.reqType == CmdVnOpen               ? Level.INFO
        : this.reqType == CmdVnClose              ? Level.INFO
        : this.reqType == CmdVnGetattr            ? Level.INFO
        : this.reqType == CmdVnRead               ? Level.INFO
        : this.reqType == CmdVnReaddir            ? Level.INFO
        : this.reqType == CmdFsIsAlive            ? Level.FINEST
        : Level.WARNING
      ;
  }
  
  public void log ()
  {
    // Uses the level derived from the request type; the overload below lets the caller choose it
    // instead.
    logger.log (this.getLogLevel (), this.toString ());
  }

  public void log (Level level)
  {
    logger.log (level, this.toString ());
  }

  @Override
  public String toString ()
  {
    // cmd header
    StringBuilder sb = this.getLogHead ("Rcv");
    // Only pid and node id from the header go into the log line; uid and gid are left out.
    sb.append (" P_").append (this.ctxPid);
    sb.append (" N_").append (this.ctxNodeId);

    // cmd parameters
    if (this.reqType == CmdVnLookup) {
      // Prints the slice of nodePath selected by offset and readLen, which wrap has turned into
      // character positions, then the raw numbers and the full path; nodePath is non-null here
      // because wrap sets it for every lookup.
      sb.append (" ").append (this.nodePath.substring ((int) this.offset, (int) (this.readLen+this.offset)));
      sb.append (" [").append (this.offset);
      sb.append (", ").append (this.readLen);
      sb.append (", ").append (this.nodePath).append ("]");
    }
    else if (this.reqType == CmdVnOpen || this.reqType == CmdVnClose) {
      sb.append (" Mode:").append (String.format("0x%04x", this.mode));
      // Bit 0x01 shows as R and bit 0x02 as W, lower case when the bit is clear; mode 0x0003
      // prints Mode:0x0003(R.W) and mode 0x0002 prints Mode:0x0002(r.W).
      sb.append ("(").append ((this.mode & 0x01) != 0 ? "R" : "r");
      sb.append (".").append ((this.mode & 0x02) != 0 ? "W" : "w").append (")");
    }
    else if (this.reqType == CmdVnRead || this.reqType == CmdVnReaddir) {
      sb.append (" [").append (this.offset);
      sb.append (", ").append (this.readLen).append ("]");
    };
    
    return sb.toString();
  }
}
