/*
 * Holds one alert's title and description; getAlertDetails returns the upper-cased title, a line
 * break, then the description with its newlines replaced by spaces.
 */
package com.mideto.android.weather;

public class WeatherAlert {
  private String title;
  private String description;

  public WeatherAlert(String title, String description) {
    this.title = title;
    this.description = description;
  }

  public String getAlertTitle() {
    return title;
  }

  public String getAlertDetails() {
    return title.toUpperCase() + "\n" + description.replaceAll("\\n", " ");
  }
}
