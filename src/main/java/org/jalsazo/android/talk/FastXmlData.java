/*
 * Holds a FastXml parser whose input is the characters of a given string or of a Presence's
 * toString text; the no-argument form sets no input.
 */
package org.jalsazo.android.talk;

import other.melody.ejabberd.packet.Presence;

public class FastXmlData extends FastXml
{
  private char[] mData = null;

  public FastXmlData()
  {
    super.init();
  }

  public FastXmlData(String data) {
    super.init();
    this.mData = data.toCharArray();
    setInput(this.mData, 0, this.mData.length);
  }

  public FastXmlData(Presence presence)
  {
    super.init();
    String data = presence.toString();
    this.mData = data.toCharArray();
    setInput(this.mData, 0, this.mData.length);
  }
}
