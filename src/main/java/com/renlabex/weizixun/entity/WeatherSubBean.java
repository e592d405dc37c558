/*
 * One forecast day held as plain strings with getters and setters. ListWeatherAdapter writes date,
 * weather, wind and temperature into text views unchanged and passes the two picture URLs to
 * BitmapCache, so a null or empty URL leaves that image blank.
 */
package com.renlabex.weizixun.entity;

public class WeatherSubBean {
	private String date;
	private String dayPictureUrl;
	private String nightPictureUrl;
	private String temperature;
	private String weather;
	private String wind;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDayPictureUrl() {
		return dayPictureUrl;
	}

	public void setDayPictureUrl(String dayPictureUrl) {
		this.dayPictureUrl = dayPictureUrl;
	}

	public String getNightPictureUrl() {
		return nightPictureUrl;
	}

	public void setNightPictureUrl(String nightPictureUrl) {
		this.nightPictureUrl = nightPictureUrl;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getWeather() {
		return weather;
	}

	public void setWeather(String weather) {
		this.weather = weather;
	}

	public String getWind() {
		return wind;
	}

	public void setWind(String wind) {
		this.wind = wind;
	}
}
