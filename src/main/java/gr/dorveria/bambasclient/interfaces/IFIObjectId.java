/*
 * Contract for any object that exposes a string identifier.
 */
package gr.dorveria.bambasclient.interfaces;

public interface IFIObjectId
{
	String getId();
}
