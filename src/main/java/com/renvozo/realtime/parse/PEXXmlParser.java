/*
 * Reads a particle-emitter XML description from a stream into a PEXEntity of public fields, then
 * flattens those fields into a float array plus a texture name. parse buffers the whole stream as
 * text and positions the pull parser on the root tag. obtainEntity then checks that the root is
 * particleEmitterConfig and copies attributes into the entity by element name. A caller can size
 * an array with GetFloatAttriCount and pass it to GetFloatBufAndFileName, and can read
 * particleType separately through GetType.
 */
package com.renvozo.realtime.parse;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PEXXmlParser {
	
	/**
	 * Joins all lines, each ended by "\n", so attributes on separate lines stay apart. Bytes are
	 * decoded with the platform default charset. The whole stream is held in memory before parsing.
	 */
	private String inputStream2String(InputStream is) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuffer buffer = new StringBuffer();
		String line = null;
		// readLine drops each line terminator, including "\r\n", so the text the parser sees uses
		// "\n" only, and the last line gets a "\n" even if the source had none.
		while ((line = in.readLine()) != null){
		  buffer.append(line).append('\n');
		}
		
		return buffer.toString();
	}
	/**
	 * Returns null for a null stream without throwing. Otherwise the stream is closed in every
	 * outcome, including NumberFormatException or NullPointerException from obtainEntity, which
	 * escape as unchecked exceptions alongside the declared ones.
	 */
	public PEXEntity parse(InputStream in) throws XmlPullParserException, IOException {
	    if(null == in) {
	    	return null;
	    }
	    
	    try {
	        XmlPullParser parser = Xml.newPullParser();
	        // The stream is fully read before parsing starts, so an IOException here happens
	        // before any parsing, and the finally block still closes the stream.
	        String strSource = inputStream2String(in);
	        StringReader strReader = new StringReader(strSource);
	        // With namespace processing off, getName returns the raw tag text including any
	        // prefix, and attributes must be looked up with a null namespace, as every
	        // getAttributeValue call below does; a prefixed element such as "p:speed" would not
	        // match "speed".
	        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	        parser.setInput(strReader);
	        // nextTag skips leading whitespace and stops on the root start tag; it throws
	        // XmlPullParserException if the first content is non-whitespace text.
	        parser.nextTag();
	        return obtainEntity(parser);
	        
	    } finally {
	        // The caller's stream is closed here even on success, so it cannot be read again after
	        // parse returns.
	        in.close();
	    }
	}

	/**
	 * Expects the parser to sit on the root start tag, as parse leaves it, and returns a newly
	 * created entity holding whatever matching elements were found.
	 */
	private PEXEntity obtainEntity(XmlPullParser parser)
	        throws XmlPullParserException, IOException {
	    // A root element with any other name makes require throw XmlPullParserException before
	    // anything is read.
	    parser.require(XmlPullParser.START_TAG, null, "particleEmitterConfig");
	    PEXEntity entity = new PEXEntity();
	    // The loop runs to END_DOCUMENT, not to the root's end tag, so a matching element is
	    // picked up at any nesting depth. If an element name repeats, each later copy overwrites
	    // the earlier values, so the last one wins.
	    while (parser.next() != XmlPullParser.END_DOCUMENT) {
	    	
	        // End tags, text and other events carry no data here and are skipped.
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        
	        String name = parser.getName();
	        // Only texture has fallbacks: a missing attribute gives getAttributeValue null,
	        // Integer.parseInt(null) throws NumberFormatException, and the catch substitutes a
	        // default.
	        if (name.equals("texture")) {
	            entity.textureName = parser.getAttributeValue(null, "name");
	            try {
	            	// For example, count="2.5" or no count attribute leaves imageCount at 1, while
	            	// count="4" gives 4.
	            	entity.imageCount = Integer.parseInt(parser.getAttributeValue(null, "count"));
	 	        } catch (Exception e) {
					entity.imageCount = 1;
				}
	            
	            try {
	            	entity.imageIsMipmap = Integer.parseInt(parser.getAttributeValue(null, "mipmap"));
	 	        } catch (Exception e) {
	 	        	entity.imageIsMipmap = 0;
				}
	            
	            // Both values share one try, so if xblock parses but yblock does not, both end up
	            // 0. When there is no texture element at all, the field initializers of 1 remain
	            // instead.
	            try {
	            	entity.xblock = Integer.parseInt(parser.getAttributeValue(null, "xblock"));
	            	entity.yblock = Integer.parseInt(parser.getAttributeValue(null, "yblock"));
	 	        } catch (Exception e) {
	 	        	entity.xblock = 0;
	 	        	entity.yblock = 0;
				}
	        } else if (name.equals("sourcePosition")) {
	            // In this branch and every later one, a missing attribute makes
	            // Float.parseFloat(null) throw NullPointerException and non-numeric text throws
	            // NumberFormatException; neither is caught, so the whole parse fails. parseFloat
	            // does accept surrounding whitespace and forms such as "1e3".
	            entity.sourcePositionX = Float.parseFloat(parser
	                    .getAttributeValue(null, "x"));
	            entity.sourcePositionY = Float.parseFloat(parser
	                    .getAttributeValue(null, "y"));
	        } else if (name.equals("sourcePositionVariance")) {
	            entity.sourcePositionVarianceX = Float.parseFloat(parser
	                    .getAttributeValue(null, "x"));
	            entity.sourcePositionVarianceY = Float.parseFloat(parser
	                    .getAttributeValue(null, "y"));
	        } else if (name.equals("speed")) {
	            entity.speed = Float.parseFloat(parser.getAttributeValue(null,
	                    "value"));
	        } else if (name.equals("speedVariance")) {
	            entity.speedVariance = Float.parseFloat(parser.getAttributeValue(
	                    null, "value"));
	        } else if (name.equals("particleLifeSpan")) {
	            entity.particleLifeSpan = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("particleLifespanVariance")) {
	            entity.particleLifespanVariance = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("angle")) {
	            entity.angle = Float.parseFloat(parser.getAttributeValue(null,
	                    "value"));
	        } else if (name.equals("angleVariance")) {
	            entity.angleVariance = Float.parseFloat(parser.getAttributeValue(
	                    null, "value"));
	        } else if (name.equals("gravity")) {
	            entity.gravityX = Float.parseFloat(parser.getAttributeValue(null,
	                    "x"));
	            entity.gravityY = Float.parseFloat(parser.getAttributeValue(null,
	                    "y"));
	        } else if (name.equals("radialAcceleration")) {
	            entity.radialAcceleration = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("tangentialAcceleration")) {
	            entity.tangentialAcceleration = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("radialAccelVariance")) {
	            entity.radialAccelVariance = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("tangentialAccelVariance")) {
	            entity.tangentialAccelVariance = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("startColor")) {
	            entity.startColorRed = Float.parseFloat(parser
	                    .getAttributeValue(null, "red"));
	            entity.startColorGreen = Float.parseFloat(parser
	                    .getAttributeValue(null, "green"));
	            entity.startColorBlue = Float.parseFloat(parser
	                    .getAttributeValue(null, "blue"));
	            entity.startColorAlpha = Float.parseFloat(parser
	                    .getAttributeValue(null, "alpha"));
	        } else if (name.equals("startColorVariance")) {
	            entity.startColorVarianceRed = Float.parseFloat(parser
	                    .getAttributeValue(null, "red"));
	            entity.startColorVarianceGreen = Float.parseFloat(parser
	                    .getAttributeValue(null, "green"));
	            entity.startColorVarianceBlue = Float.parseFloat(parser
	                    .getAttributeValue(null, "blue"));
	            entity.startColorVarianceAlpha = Float.parseFloat(parser
	                    .getAttributeValue(null, "alpha"));
	        } else if (name.equals("finishColor")) {
	            entity.finishColorRed = Float.parseFloat(parser
	                    .getAttributeValue(null, "red"));
	            entity.finishColorGreen = Float.parseFloat(parser
	                    .getAttributeValue(null, "green"));
	            entity.finishColorBlue = Float.parseFloat(parser
	                    .getAttributeValue(null, "blue"));
	            entity.finishColorAlpha = Float.parseFloat(parser
	                    .getAttributeValue(null, "alpha"));
	        } else if (name.equals("finishColorVariance")) {
	            entity.finishColorVarianceRed = Float.parseFloat(parser
	                    .getAttributeValue(null, "red"));
	            entity.finishColorVarianceGreen = Float.parseFloat(parser
	                    .getAttributeValue(null, "green"));
	            entity.finishColorVarianceBlue = Float.parseFloat(parser
	                    .getAttributeValue(null, "blue"));
	            entity.finishColorVarianceAlpha = Float.parseFloat(parser
	                    .getAttributeValue(null, "alpha"));
	        } else if (name.equals("maxParticles")) {
	            // Integer.parseInt rejects decimal text, so value="500.0" throws
	            // NumberFormatException; the same holds for every int branch, such as emitterType,
	            // the blend functions, rotationChange, particleType and getSurfaceColor.
	            entity.maxParticles = Integer.parseInt(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("startParticleSize")) {
	            entity.startParticleSize = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("startParticleSizeVariance")) {
	            entity.startParticleSizeVariance = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("finishParticleSize")) {
	            entity.finishParticleSize = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("FinishParticleSizeVariance")) {
	            entity.FinishParticleSizeVariance = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("duration")) {
	            entity.duration = Float.parseFloat(parser.getAttributeValue(null,
	                    "value"));
	        } else if (name.equals("emitterType")) {
	            entity.emitterType = Integer.parseInt(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("maxRadius")) {
	            entity.maxRadius = Float.parseFloat(parser.getAttributeValue(null,
	                    "value"));
	        } else if (name.equals("maxRadiusVariance")) {
	            entity.maxRadiusVariance = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("minRadius")) {
	            entity.minRadius = Float.parseFloat(parser.getAttributeValue(null,
	                    "value"));
	        } else if (name.equals("rotatePerSecond")) {
	            entity.rotatePerSecond = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("rotatePerSecondVariance")) {
	            entity.rotatePerSecondVariance = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("blendFuncSource")) {
	            entity.blendFuncSource = Integer.parseInt(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("blendFuncDestination")) {
	            entity.blendFuncDestination = Integer.parseInt(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("rotationStart")) {
	            entity.rotationStart = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("rotationStartVariance")) {
	            entity.rotationStartVariance = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("rotationEnd")) {
	            entity.rotationEnd = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("rotationEndVariance")) {
	            entity.rotationEndVariance = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("rotationChange")) {
	        	entity.rotationChange = Integer.parseInt(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("brushPixelStep")) {
	        	entity.brushPixelStep = Float.parseFloat(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("particleType")) {
	        	entity.particleType = Integer.parseInt(parser
	                    .getAttributeValue(null, "value"));
	        } else if (name.equals("getSurfaceColor")) {
	        	entity.getSurfaceColor= Integer.parseInt(parser
	                    .getAttributeValue(null, "value"));
	        } 
	    }

	    // Fields whose element never appeared keep their initializer, or Java's default 0 when
	    // they have none.
	    return entity;
	}
	
	/**
	 * Non-static inner class: each instance holds a reference to the PEXXmlParser that created it,
	 * so code outside this class needs a parser instance to construct one. All values are public
	 * mutable fields with no validation of ranges.
	 */
	public class PEXEntity {
		/**
		 * Stays 0 when no texture element exists, but becomes 1 when a texture element has an
		 * unusable count.
		 */
		public int imageCount = 0;
		public float sourcePositionX = 0.0f;
		public float sourcePositionY = 0.0f;
		public float sourcePositionVarianceX = 0.0f;
		public float sourcePositionVarianceY = 0.0f;
		public float speed = 0.0f;
		public float speedVariance = 0.0f;
		public String textureName = null;
		public int imageIsMipmap = 0;
		/**
		 * These initializers of 1 only survive when no texture element is present; a texture
		 * element without usable block attributes sets both to 0.
		 */
		public int xblock = 1;
		public int yblock = 1;
		public int particleType = 0;
		public float particleLifeSpan;
		public float particleLifespanVariance;
		public float angle;
		public float angleVariance;
		public float gravityX;
		public float gravityY;
		public float radialAcceleration;
		public float tangentialAcceleration;
		public float radialAccelVariance;
		public float tangentialAccelVariance;
		public float startColorRed;
		public float startColorGreen;
		public float startColorBlue;
		public float startColorAlpha;
		public float startColorVarianceRed;
		public float startColorVarianceGreen;
		public float startColorVarianceBlue;
		public float startColorVarianceAlpha;
		public float finishColorRed;
		public float finishColorGreen;
		public float finishColorBlue;
		public float finishColorAlpha;
		public float finishColorVarianceRed;
		public float finishColorVarianceGreen;
		public float finishColorVarianceBlue;
		public float finishColorVarianceAlpha;
		public int maxParticles;
		public float startParticleSize;
		public float startParticleSizeVariance;
		public float finishParticleSize;
		public float FinishParticleSizeVariance;
		public float duration;
		public int emitterType;
		public float maxRadius;
		public float maxRadiusVariance;
		public float minRadius;
		public float rotatePerSecond;
		public float rotatePerSecondVariance;
		public int blendFuncSource;
		public int blendFuncDestination;
		public float rotationStart;
		public float rotationStartVariance;
		public float rotationEnd;
		public float rotationEndVariance;
		public int rotationChange;
		public float brushPixelStep;
		public int getSurfaceColor = 0;
		
		/**
		 * Must equal the number of slots written by GetFloatBufAndFileName, which is 57, index 0
		 * through 56; adding or removing a value there requires changing this number too.
		 */
		public int GetFloatAttriCount() 
		{
			return 57;
		}
		
		/**
		 * particleType is not part of the float buffer, so it is only available through this
		 * method or the field.
		 */
		public int GetType()
		{
			return particleType;
		}
		
		// Fills attr in the fixed order expected by the consumer and returns the texture name
		public String GetFloatBufAndFileName(float[] attr) 
		{
			// For a null or short array, "" is returned and attr is left untouched; an array
			// longer than 57 gets its extra slots left as they were.
			if ( null == attr || attr.length < GetFloatAttriCount() )
				return "";
			
			int idx = 0;
			// Positions are fixed by write order: for example, attr[0] is rotationChange, attr[45]
			// is imageCount and attr[56] is getSurfaceColor. Int fields convert to float exactly
			// only while their magnitude is at most 16777216.
			attr[idx++] = (float)rotationChange;
			attr[idx++] = (float)rotationEndVariance;
			attr[idx++] = (float)rotationEnd;
			attr[idx++] = (float)rotationStartVariance;
			attr[idx++] = (float)rotationStart;
			attr[idx++] = (float)blendFuncDestination;
			attr[idx++] = (float)blendFuncSource;
			attr[idx++] = (float)rotatePerSecondVariance;
			attr[idx++] = (float)rotatePerSecond;
			attr[idx++] = (float)minRadius;
			attr[idx++] = (float)maxRadiusVariance;
			attr[idx++] = (float)maxRadius;
			attr[idx++] = (float)emitterType;
			attr[idx++] = (float)duration;
			attr[idx++] = (float)FinishParticleSizeVariance;
			attr[idx++] = (float)finishParticleSize;
			attr[idx++] = (float)startParticleSizeVariance;
			attr[idx++] = (float)startParticleSize;
			attr[idx++] = (float)maxParticles;
			attr[idx++] = (float)finishColorVarianceAlpha;
			attr[idx++] = (float)finishColorVarianceBlue;
			attr[idx++] = (float)finishColorVarianceGreen;
			attr[idx++] = (float)finishColorVarianceRed;
			attr[idx++] = (float)finishColorAlpha;
			attr[idx++] = (float)finishColorBlue;
			attr[idx++] = (float)finishColorGreen;
			attr[idx++] = (float)finishColorRed;
			attr[idx++] = (float)startColorVarianceAlpha;
			attr[idx++] = (float)startColorVarianceBlue;
			attr[idx++] = (float)startColorVarianceGreen;
			attr[idx++] = (float)startColorVarianceRed;
			attr[idx++] = (float)startColorAlpha;
			attr[idx++] = (float)startColorBlue;
			attr[idx++] = (float)startColorGreen;
			attr[idx++] = (float)startColorRed;
			attr[idx++] = (float)tangentialAccelVariance;
			attr[idx++] = (float)radialAccelVariance;
			attr[idx++] = (float)tangentialAcceleration;
			attr[idx++] = (float)radialAcceleration;
			attr[idx++] = (float)gravityY;
			attr[idx++] = (float)gravityX;
			attr[idx++] = (float)angleVariance;
			attr[idx++] = (float)angle;
			attr[idx++] = (float)particleLifespanVariance;
			attr[idx++] = (float)particleLifeSpan;
			attr[idx++] = (float)imageCount;
			attr[idx++] = (float)sourcePositionX;
			attr[idx++] = (float)sourcePositionY;
			attr[idx++] = (float)sourcePositionVarianceX;
			attr[idx++] = (float)sourcePositionVarianceY;
			attr[idx++] = (float)speed;
			attr[idx++] = (float)speedVariance;
			attr[idx++] = (float)imageIsMipmap;
			attr[idx++] = (float)xblock;
			attr[idx++] = (float)yblock;
			attr[idx++] = (float)brushPixelStep;
			attr[idx++] = (float)getSurfaceColor;
			// May return null when no texture element or name attribute was parsed. That is
			// distinct from "", which means the array was not filled.
			return textureName;
		}
	}
}
