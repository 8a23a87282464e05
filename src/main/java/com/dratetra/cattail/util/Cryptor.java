package com.dratetra.cattail.util;

/**
 * Holds no decoder: the app keeps its server addresses as hidden string resources, and this
 * build does not decode them. decrypt always refuses, so each caller takes its own error path.
 */
public class Cryptor {

	public String decrypt(String key, String hidden) throws Exception {
		throw new Exception("Hidden strings are not decoded in this build");
	}
}
