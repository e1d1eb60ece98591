/*
 * Empty class with only a no-argument constructor and no state.
 */
package ba.optimus.models;

public class PaymentMethod {

	public PaymentMethod(){
		
	}
	
}
