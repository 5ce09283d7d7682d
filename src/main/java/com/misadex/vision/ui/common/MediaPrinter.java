/*
 * Builds a display title for TV content from a HomeItem's name and its media's season, episode
 * number and episode name. The parts are joined with commas, and missing ones are dropped.
 */
package com.misadex.vision.ui.common;

import ch.brironex.tv.data.traxis.model.Media;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.misadex.vision.ui.home.HomeItem;

public final class MediaPrinter
{

  private static final String SEASON_FMT = "S%d";
  private static final String EPSIODE_FMT = "E%d";

  public static String longTitleForTVContent(final HomeItem item)
  {
    return Joiner.on(", ").skipNulls().join(item.name, episodeMeta(item.media));
  }

  private static String episodeMeta(final Media media)
  {
    if (media == null)
    {
      return null;
    }

    String seasonEpisode = null;

    seasonEpisode = Joiner.on("")
                          .skipNulls()
                          .join((media.seasonNumber > 0) ? String.format(SEASON_FMT, media.seasonNumber) : null,
                                (media.episodeNumber > 0) ? String.format(EPSIODE_FMT, media.episodeNumber) : null);

    // Season 2, episode 5, named "Pilot" gives "S2E5, Pilot". With no positive numbers and an
    // empty name this returns null, so the long title is just the item name.
    return Strings.emptyToNull(Joiner.on(", ").skipNulls().join(Strings.emptyToNull(seasonEpisode), Strings.emptyToNull(media.episodeName)));
  }

}
