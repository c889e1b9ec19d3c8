/*
 * Serializable record describing one account book template: its name, type, cover and logo image
 * URIs, and description.
 */
package bravevex.lonicera.assets;

import java.io.Serializable;

import bravevex.lonicera.config.AccountBookType;

public class AccountBookTemplate implements Serializable {
	private static final long serialVersionUID = -6570837524988238266L;

	public String name;
	public AccountBookType type;
	public String coverUri;
	public String logoUri;
	public String description;
}
