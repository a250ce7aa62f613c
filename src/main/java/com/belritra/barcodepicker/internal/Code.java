/*
 * Maps an integer symbology id to a display name by comparing it, in order, against static fields
 * of the imported class. The boolean flag changes the result only for three of those fields, which
 * gives GS1 names.
 */
package com.belritra.barcodepicker.internal;

import com.belritra.recognition.a;

public class Code {
	public enum Hint {
	    RECOGNIZED_WITH_LOCATION,
	    RECOGNIZED_WITHOUT_LOCATION,
	    NEARLY_RECOGNIZED_WITH_LOCATION,
	    LOCATED_WITH_LOW_CONFIDENCE,
	    LOCATED_WITH_HIGH_CONFIDENCE,
	    NO_BARCODE,
	    UNKNOWN
	}


	/**
	 * The first matching branch wins, so if two fields held the same value the earlier name would
	 * be returned. For every branch except a.f, a.l and a.m the gs1 flag is ignored. For example,
	 * a.b with gs1 true still gives "EAN13". Any value that matches no field returns "UNKNOWN".
	 */
	static public String a(int symbology, boolean gs1) {
        if (symbology == a.b) {

        	return "EAN13";
        } else if (symbology == a.c) {
        	return "EAN8";
        } else if (symbology == a.d) {
        	return "UPC12";
        } else if (symbology == a.e) {
        	return "UPCE";
        } else if (symbology == a.g) {
        	return "CODE11";
        } else if (symbology == a.f) {
        	// Traced for a.f: gs1 true gives "GS1-128" and gs1 false gives "CODE128". The a.l and
        	// a.m branches below follow the same pattern.
        	if (gs1) {
        		return "GS1-128";
        	} else {
        		return "CODE128";
        	}
        } else if (symbology == a.h) {
        	return "CODE25";
        } else if (symbology == a.i) {
        	return "CODE39";
        } else if (symbology == a.j) {
        	return "CODE93";
        } else if (symbology == a.k) {
        	return "ITF";
        } else if(symbology == a.l) {
        	if (gs1) {
        		return "GS1-QR";
        	} else {
        		return "QR";
        	}
        } else if (symbology == a.m) {
        	if (gs1) {
        		return "GS1-DATAMATRIX";
        	} else {
        		return "DATAMATRIX";
        	}
        } else if(symbology == a.p) {
        	return "MSI";
        } else if(symbology == a.n) {
        	return "PDF417";
        } else if(symbology == a.o) {
        	return "MICROPDF417";
        } else if(symbology == a.q) {
        	// The three DataBar names carry the GS1 prefix whatever the flag says.
        	return "GS1-DATABAR";
        } else if(symbology == a.r) {
        	return "GS1-DATABAR-EXPANDED";
        } else if(symbology == a.s) {
        	return "GS1-DATABAR-LIMITED";
        } else if(symbology == a.t) {
        	return "CODABAR";
        } else if(symbology == a.u) {
        	return "AZTEC";
        } else if(symbology == a.v) {
        	return "MAXICODE";
        } else if(symbology == a.w) {
        	return "TWO-DIGIT-ADD-ON";
        } else if(symbology == a.x) {
        	return "FIVE-DIGIT-ADD-ON";
        } else if(symbology == a.y) {
        	return "KIX";
        } else if(symbology == a.z) {
        	return "RM4SCC";
        } else {
        	return "UNKNOWN";
        }
	}
}
