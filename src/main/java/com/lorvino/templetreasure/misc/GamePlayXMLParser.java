/*
 * Turns one trail and its guardians into an XML string and rebuilds them from a stream.
 * getTrailGamePlayXML writes a gamePlay root holding one trail element, then one guardian element
 * per guardian, with fields written through writeField. parse walks the pull-parser events, sends
 * field elements to whichever of the current guardian or trail is open, and attaches each to the
 * game play at its closing tag. The element names written here must match the strings tested in
 * setTrailField and setGuardianField, or the values are silently dropped on reading.
 */
package com.lorvino.templetreasure.misc;

import android.util.Xml;

import com.lorvino.templetreasure.database.Guardian;
import com.lorvino.templetreasure.database.Trail;
import com.lorvino.templetreasure.database.TrailGamePlay;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

/**
 * Writes one trail and its guardians as XML and reads them back. Every column of the Trail and
 * Guardian tables is one child element named after the column; a null value is left out and
 * stays null when read back.
 */
public class GamePlayXMLParser
{
	private static final String GAMEPLAY_TAG = "gamePlay";
	private static final String TRAIL_TAG = "trail";
	private static final String GUARDIAN_TAG = "guardian";

	/**
	 * The trail of gamePlay must not be null, since its getters are called with no check; an empty
	 * guardian list just writes a trail with no guardian elements.
	 */
	public String getTrailGamePlayXML(TrailGamePlay gamePlay) throws IOException
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		// The declaration names UTF-8, which is the encoding the sender uses for the bytes it
		// writes, so the two agree on the receiving side.
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null, GAMEPLAY_TAG);

		Trail trail = gamePlay.getTrail();
		serializer.startTag(null, TRAIL_TAG);
		writeField(serializer, "_id", trail.get_id());
		writeField(serializer, "title", trail.getTitle());
		writeField(serializer, "mode", trail.getMode());
		writeField(serializer, "numOfGuardians", trail.getNumOfGuardians());
		writeField(serializer, "autoCreated", trail.getAutoCreated());
		writeField(serializer, "playDuration", trail.getPlayDuration());
		writeField(serializer, "playDurationUtilized", trail.getPlayDurationUtilized());
		serializer.endTag(null, TRAIL_TAG);

		for (Guardian guardian : gamePlay.getGuardians())
		{
			serializer.startTag(null, GUARDIAN_TAG);
			writeField(serializer, "_id", guardian.get_id());
			writeField(serializer, "trailId", guardian.getTrailId());
			writeField(serializer, "markerId", guardian.getMarkerId());
			writeField(serializer, "guardianType", guardian.getGuardianType());
			writeField(serializer, "latitude", guardian.getLatitude());
			writeField(serializer, "longitude", guardian.getLongitude());
			writeField(serializer, "accuracy", guardian.getAccuracy());
			writeField(serializer, "hintText", guardian.getHintText());
			writeField(serializer, "guardianNumber", guardian.getGuardianNumber());
			writeField(serializer, "isVisited", guardian.getIsVisited());
			serializer.endTag(null, GUARDIAN_TAG);
		}

		serializer.endTag(null, GAMEPLAY_TAG);
		serializer.endDocument();
		return writer.toString();
	}

	private void writeField(XmlSerializer serializer, String name, Object value) throws IOException
	{
		if (value == null)
			return;
		serializer.startTag(null, name);
		// An Integer 5 is written as "5", which Integer.valueOf reads back; text fields such as
		// latitude pass through unchanged.
		serializer.text(String.valueOf(value));
		serializer.endTag(null, name);
	}

	/**
	 * Stops at the closing gamePlay tag, so a sender that keeps its end of the stream open does not
	 * block the reader. The encoding is taken from the XML declaration.
	 */
	public TrailGamePlay parse(InputStream in) throws XmlPullParserException, IOException
	{
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces off, getName returns the tag exactly as written, so the plain constants
		// and field names compare equal.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, null);

		TrailGamePlay gamePlay = null;
		Trail trail = null;
		Guardian guardian = null;

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				// The three container tags are tested first, so a field element with one of those
				// names would start a new object rather than set a value.
				if (GAMEPLAY_TAG.equals(name))
				{
					gamePlay = new TrailGamePlay();
				}
				else if (TRAIL_TAG.equals(name))
				{
					trail = new Trail();
				}
				else if (GUARDIAN_TAG.equals(name))
				{
					guardian = new Guardian();
				}
				else if (guardian != null)
				{
					setGuardianField(guardian, name, parser.nextText());
				}
				else if (trail != null)
				{
					setTrailField(trail, name, parser.nextText());
				}
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				String name = parser.getName();
				// Trail and guardian elements are kept only inside a gamePlay root; outside one,
				// they are dropped.
				if (TRAIL_TAG.equals(name) && gamePlay != null)
				{
					gamePlay.setTrail(trail);
					trail = null;
				}
				else if (GUARDIAN_TAG.equals(name) && gamePlay != null)
				{
					gamePlay.getGuardians().add(guardian);
					guardian = null;
				}
				else if (GAMEPLAY_TAG.equals(name))
				{
					break;
				}
			}
			eventType = parser.next();
		}

		// A stream that ends without a gamePlay root, or with no trail element inside it, throws
		// here instead of returning a half-built result.
		if (gamePlay == null || gamePlay.getTrail() == null)
			throw new XmlPullParserException("No trail in the game play XML");
		return gamePlay;
	}

	/**
	 * Names that match no column are ignored. A non-numeric value for a numeric column makes
	 * valueOf throw NumberFormatException, which leaves parse unhandled.
	 */
	private void setTrailField(Trail trail, String name, String value)
	{
		if ("_id".equals(name))
			trail.set_id(Long.valueOf(value));
		else if ("title".equals(name))
			trail.setTitle(value);
		else if ("mode".equals(name))
			trail.setMode(Integer.valueOf(value));
		else if ("numOfGuardians".equals(name))
			trail.setNumOfGuardians(Integer.valueOf(value));
		else if ("autoCreated".equals(name))
			trail.setAutoCreated(Integer.valueOf(value));
		else if ("playDuration".equals(name))
			trail.setPlayDuration(Integer.valueOf(value));
		else if ("playDurationUtilized".equals(name))
			trail.setPlayDurationUtilized(Integer.valueOf(value));
	}

	private void setGuardianField(Guardian guardian, String name, String value)
	{
		if ("_id".equals(name))
			guardian.set_id(Long.valueOf(value));
		else if ("trailId".equals(name))
			guardian.setTrailId(Long.valueOf(value));
		else if ("markerId".equals(name))
			guardian.setMarkerId(Integer.valueOf(value));
		else if ("guardianType".equals(name))
			guardian.setGuardianType(Integer.valueOf(value));
		else if ("latitude".equals(name))
			guardian.setLatitude(value);
		else if ("longitude".equals(name))
			guardian.setLongitude(value);
		else if ("accuracy".equals(name))
			guardian.setAccuracy(value);
		else if ("hintText".equals(name))
			guardian.setHintText(value);
		else if ("guardianNumber".equals(name))
			guardian.setGuardianNumber(Integer.valueOf(value));
		else if ("isVisited".equals(name))
			guardian.setIsVisited(Integer.valueOf(value));
	}
}
