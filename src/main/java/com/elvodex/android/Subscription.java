/*
 * Subscription record whose equality compares only the id field.
 */
package com.elvodex.android;

public class Subscription {
	public int id;
	public String url;
	public String name;
	public String describtion;
	public boolean isSubsribed = false;
	
	@Override
	public boolean equals(Object o)
	{
		return ((Subscription)o).id == this.id;
	}
}
