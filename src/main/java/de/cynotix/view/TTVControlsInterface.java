/*
 * Contract for controls whose content is read and written as a string.
 */
package de.cynotix.view;

public interface TTVControlsInterface
{

    public abstract String getValue();

    public abstract void setValue(String value);

}
