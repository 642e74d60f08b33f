/*
 * Lazily creates and returns one shared NlBluetooth and one shared NlBluetooth2, each built on
 * first request without synchronization.
 */
package com.newland.NlBluetooth;

public class NlBlueToothGloab {

	private  static NlBluetooth nlBluetooth=null;
	public static NlBluetooth getInstance(){
		
		if(nlBluetooth==null){
			nlBluetooth=new NlBluetooth();
		}
		return nlBluetooth;
	}
	
	private  static NlBluetooth2 nlBluetooth2=null;
	public static NlBluetooth2 getInstance2(){
		
		if(nlBluetooth2==null){
			nlBluetooth2=new NlBluetooth2();
		}
		return nlBluetooth2;
	}
}
