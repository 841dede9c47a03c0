/*
 * Holds, as string constants, the two custom permission names of this package: one for ADM message
 * delivery and one for C2D messaging.
 */
package com.syvetia.incaseofaca;

public final class Manifest {
	
	public static final class permission {
		
		public final static String RECEIVE_ADM_MESSAGE = 
		              "com.syvetia.incaseofaca.permission.RECEIVE_ADM_MESSAGE";
		
		public final static String C2D_MESSAGE = 
				"com.syvetia.incaseofaca.permission.C2D_MESSAGE";
		
	}

}
