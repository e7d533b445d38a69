// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject (library not served): written from this
// app's callers. An XML element with child elements in document order; a child's value is its text
// (String) or, for an element with children or an empty element, a SoapObject. Like ksoap2, an
// element without content prints as "anyType{}".
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.name = name;
		info.value = value;
		properties.add(info);
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	public Object getProperty(String name) {
		for (PropertyInfo info : properties) {
			if (info.name.equals(name))
				return info.value;
		}
		throw new RuntimeException("illegal property: " + name);
	}

	public void getPropertyInfo(int index, PropertyInfo info) {
		PropertyInfo src = properties.get(index);
		info.name = src.name;
		info.value = src.value;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("anyType{");
		for (PropertyInfo info : properties)
			sb.append(info.name).append('=').append(info.value).append("; ");
		return sb.append('}').toString();
	}
}
