/*
 * Serializable episode details. rating is an int, while season_number and number are kept as
 * strings, and people and languages are string arrays.
 */
package com.symerex.common.bo;

import java.io.Serializable;

public class BoEpisode implements Serializable
{
  public String id;
  public String sub_title;
  public String season_number;
  public String[] actors_list;
  public String child_protection_rating;
  public String minimum_age;
  public String name;
  public String number;
  public String[] countries_of_production_list;
  public int rating;
  public String[] audio_languages_list;
  public String[] directors_list;
  public String[] scriptwriters_list;
}
