package com.dratetra.cattail.model;

import java.io.Serializable;

/**
 * One bus route: its name and its colour as "#RRGGBB".
 */
public class RouteInfo implements Serializable {

	private int id;
	private String name, color;

	public RouteInfo(int id, String name, String color) {
		this.id = id;
		this.name = name;
		this.color = color;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getColor() {
		return color;
	}
}
