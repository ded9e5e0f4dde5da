/*
 * Subclass that adds nothing, so it keeps LoadXml's do-nothing loaders that return 0.
 */
package com.mivenex.Utils;

public class LoadXmlUpdCfg extends LoadXml {

	public LoadXmlUpdCfg() {
	}
}
