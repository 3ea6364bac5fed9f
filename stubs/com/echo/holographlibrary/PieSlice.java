/*
 * Small working replacement for HoloGraphLibrary's PieSlice (the library is not served here):
 * one slice of a PieGraph, with its colour, its shown value and the goal value it animates to.
 */
package com.echo.holographlibrary;

public class PieSlice {
	private int color;
	private float value;
	private float goalValue;
	float startValue;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public float getGoalValue() {
		return goalValue;
	}

	public void setGoalValue(float goalValue) {
		this.goalValue = goalValue;
	}
}
