package com.liferay.tools.patching;

/**
 * Thrown when a patch's requirements are not met by the patches folder.
 */
public class RequirementsException extends Exception {
}
