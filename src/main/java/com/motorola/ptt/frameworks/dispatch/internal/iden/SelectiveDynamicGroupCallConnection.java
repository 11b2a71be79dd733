/*
 * Represents a selective dynamic group call. It holds the alias, the originator id and a
 * participant array that updateParticipants fills in later, and for outgoing calls it also keeps a
 * copy of the list the caller dialed. getAddress joins all three into one display string, and a
 * static helper turns a string of four-digit hex code units into text.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

import java.util.Arrays;

public class SelectiveDynamicGroupCallConnection extends
		IdenDispatchConnection {

	
	String alias;
	SelectiveDynamicGroupCallParticipant[] participants;
	// If MO sdgc, store the MO participant list here.
	String[] applicationMoParticipants;
	
	String originatorId;
	
	
	SelectiveDynamicGroupCallConnection(Context context, String[] participants,
			String alias, IdenCallTracker ct, int index, boolean isIncoming,
			Dispatch.Technology dispatchTech) {
		super(context, ct, index, isIncoming, dispatchTech);
		if(!isIncoming){
			// Set up application provided MO list.
			this.applicationMoParticipants = new String[participants.length];
			System.arraycopy(participants, 0, applicationMoParticipants, 0, participants.length);
		}
		this.alias = alias;
		// Participants stay null until the first updateParticipants call, and until then
		// getAddress shows null for them.
		this.participants = null;
		this.originatorId = null;
	}

	@Override
	public String getAddress() {
		return alias + ", " + Arrays.toString(participants) + ", originatorId=" + originatorId;
	}

	public SelectiveDynamicGroupCallParticipant[] getParticipants() {
		return participants;
	}

	void updateParticipants(SelectiveDynamicGroupCallParticipant[] participants) {
		// The first update adopts the given array; later ones copy only each entry's status by
		// index, so the new array must be at least as long as the stored one and in the same
		// order.
		if (this.participants == null) {
			this.participants = participants;
		}
		else {
			for (int i=0; i < this.participants.length; i++) {
				this.participants[i].status = participants[i].status;
			}
		}
	}

	public String getAlias() {
		return alias;
	}

	void setAlias(String alias) {
		this.alias = alias;
	}

	public String getOriginatorId() {
		return originatorId;
	}

	void setOriginatorId(String originatorId) {
		this.originatorId = originatorId;
	}

/**
  * Returns application provided MO participants list.
  * 
  */
	public String[] getApplicationParticipants() {
		return applicationMoParticipants;
	}

	// Decodes a string of 4-digit hex code units into characters.
	static String AsciiHexToString(String ascii_hex) {

	    // The length must be a multiple of four, or substring runs past the end and throws.
	    // Example: "00410042" gives 'A' (0x41) and 'B' (0x42), so the result is "AB".
	    int len = ascii_hex.length();
	    String string = "";
	    
	    if (len <= 0) {return string;}

	    char[] chars = new char[len/4];	    
	    String hex_char_string;
	    int i,j;
	    int x;
	    j = 0;

	    for (i = 0; i < len ; i+=4)
	    {
		hex_char_string = ascii_hex.substring(i,i+4);
		x = Integer.parseInt(hex_char_string,16);
		chars[j++] = (char) x;	
	    }
	    
	    string = new String(chars);
	    return (string);
	}
}
