/*
 * A plain holder for one subtitle: its text, its begin time and its duration, both in seconds.
 */
package com.evvito.videoplayer;

public class Subtitle
{
    public String m_text;
    public float m_begin;
    public float m_duration;

    public Subtitle(){
        m_text = "";
        m_duration = 0;
    }

    public Subtitle(String _pText, float _pBegin, float _pDuration)
    {
        m_text = _pText;
        m_begin = _pBegin;
        m_duration = _pDuration;
    }
}
