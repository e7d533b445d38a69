// Stand-in for ksoap2's org.ksoap2.serialization.PropertyInfo (library not served): written from
// this app's callers; holds the name and value of one child of a SoapObject.
package org.ksoap2.serialization;

public class PropertyInfo {
	String name;
	Object value;

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
