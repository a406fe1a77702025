package com.belvetia.chess.free;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents a single move made by a player.
 */
public class Move 
{ 		 
	 /**
	  * Move types stored in moveType. The constructor takes one of these values.
	  */
	 public static final int MOVE_PLAYER1 = 0;
	 public static final int MOVE_PLAYER2 = 1;
	 public static final int MOVE_COMPUTER = 2;
	
	 private int moveType = 0;
	 public String moveStr = null;
	 public boolean ep;				// true if an en-passant capture was made
	 public int from;			
	 public int target;			
	 public int captured;		
	 public int promoted;		
	 public int castled;
	 public int cap_num;

	 /**
	  * Constructor (constructs a move of the specified type)
	  * @param type The type of move, as specified above.
	  */
	 public Move( int type ) { moveType = type; }
	 
	 /** 
	  * Get the type of this move.
	  * @return The type of this move.
	  */
	 public int getMoveType() { return moveType; }
	 
	 /** 
	  * Write this move to the specified output stream.
	  * @param dos The output stream.
	  */
	 public void writeToStream( DataOutputStream dos ) throws IOException
	 {
		 // Field order and types here define the stream format. readFromStream must read them in
		 // the same order. moveStr must not be null, because writeUTF cannot write null.
		 dos.writeInt(moveType);
		 dos.writeUTF(moveStr);
		 dos.writeBoolean(ep);
		 dos.writeInt(from);
		 dos.writeInt(target);
		 dos.writeInt(captured);
		 dos.writeInt(promoted);
		 dos.writeInt(castled);
		 dos.writeInt(cap_num);
	 }
	 
	 /** 
	  * Read a move from the specified input stream.
	  * @param dis The input stream.
	  */
	 public void readFromStream( DataInputStream dis ) throws IOException
	 {
		 // Replaces every field, including the type given at construction.
		 moveType = dis.readInt();
		 moveStr = dis.readUTF();
		 ep = dis.readBoolean();
		 from = dis.readInt();
		 target = dis.readInt();
		 captured = dis.readInt();
		 promoted = dis.readInt();
		 castled = dis.readInt();
		 cap_num = dis.readInt();
	 }
	 
	 /**
	  * Get a string representation of this move for display purposes, etc.
	  * @return The string description of this move.
	  */
	 @Override
	 public String toString()
	 {
		 return " Move type: "+moveType+" moveStr: "+moveStr+" ep: "+ep+" from: "+from+" target: "+target+" captured: "+captured+" promoted: "+promoted+" castled: "+castled+" cap_num: "+cap_num;
	 }
	 
}
