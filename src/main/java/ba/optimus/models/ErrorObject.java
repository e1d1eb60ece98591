/*
 * Class without fields or methods beyond a no-argument constructor.
 */
package ba.optimus.models;

import java.util.Date;

public class ErrorObject {
	
	public ErrorObject(){
		new Date();
	}

}
