/*
 * Stand-in for the MinML2 SAX parser, which no package registry serves. It holds only what
 * logrcfg uses: a handler to extend and parse(Reader). The parsing itself is handed on to the
 * JDK's own SAX parser, namespace-aware so that localName carries each element's name.
 */
package uk.co.wilson.xml;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MinML2 extends DefaultHandler
{
  public void parse(Reader in) throws IOException, SAXException
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    try
    {
      factory.newSAXParser().parse(new InputSource(in), this);
    }
    catch (ParserConfigurationException e)
    {
      throw new SAXException(e);
    }
  }
}
