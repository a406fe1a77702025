/*
 * Returns one of two fixed app id or signature strings, the first of each pair when the flag is
 * true.
 */
package com.belvetia.chess.free;

public final class ProductKeys 
{
    public static String appId( boolean first )
    {
    	return first ? "YOUR_APP_ID_1" : "YOUR_APP_ID_2";
    }
    
    public static String appSignature( boolean first )
    {
    	return first ? "YOUR_APP_SIGNATURE_1" : "YOUR_APP_SIGNATURE_2";    
    }
}
