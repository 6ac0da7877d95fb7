/*
 * Adapts a StAX input factory so that the stream readers it creates can be wrapped, and supplies a
 * reader wrapper that marks attributes by prefixing their local names with '@'.
 * XMLInputFactoryWrapper forwards every factory member to the wrapped factory, so settings made on
 * it land on the factory that actually builds readers. Only the six createXMLStreamReader
 * overloads pass their result through the decorator. XmlAttributeDecoratorDelegate fits that
 * decorator slot as a constructor reference, since it both takes and is an XMLStreamReader. A
 * consumer of the stream-reader API then sees attributes under '@' names alongside child elements.
 */
package com.jalverex.connector.core.transform.platform.serialization;

import java.io.InputStream;
import java.io.Reader;
import java.util.function.UnaryOperator;

import javax.xml.stream.EventFilter;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLReporter;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;
import javax.xml.stream.util.XMLEventAllocator;
import javax.xml.transform.Source;

/**
 * StAX support for reading source XML payloads, so that attributes can be told apart from child elements.
 */
final class XmlInputFactoryWrapper {

    /**
     * Never instantiated; the class only holds the two nested types.
     */
    private XmlInputFactoryWrapper() {
    }

    /**
     * Hands every member on to the wrapped factory, passing each {@link XMLStreamReader} it creates through the given
     * decorator.
     */
    static final class XMLInputFactoryWrapper extends XMLInputFactory {

        /**
         * Does all the parsing work; apart from this factory and the decorator, the wrapper keeps
         * no state of its own.
         */
        private final XMLInputFactory factory;
        /**
         * Applied once to every stream reader, after the wrapped factory has built it; what the
         * decorator returns is what callers receive.
         */
        private final UnaryOperator<XMLStreamReader> decorator;

        XMLInputFactoryWrapper(XMLInputFactory factory, UnaryOperator<XMLStreamReader> decorator) {
            this.factory = factory;
            this.decorator = decorator;
        }

        @Override
        public XMLStreamReader createXMLStreamReader(Reader reader) throws XMLStreamException {
            // Every stream-reader overload follows this pattern of creating with the wrapped
            // factory and then decorating, so none of them hands out an undecorated stream reader.
            return decorator.apply(factory.createXMLStreamReader(reader));
        }

        @Override
        public XMLStreamReader createXMLStreamReader(Source source) throws XMLStreamException {
            return decorator.apply(factory.createXMLStreamReader(source));
        }

        @Override
        public XMLStreamReader createXMLStreamReader(InputStream stream) throws XMLStreamException {
            return decorator.apply(factory.createXMLStreamReader(stream));
        }

        @Override
        public XMLStreamReader createXMLStreamReader(InputStream stream, String encoding) throws XMLStreamException {
            return decorator.apply(factory.createXMLStreamReader(stream, encoding));
        }

        @Override
        public XMLStreamReader createXMLStreamReader(String systemId, InputStream stream) throws XMLStreamException {
            return decorator.apply(factory.createXMLStreamReader(systemId, stream));
        }

        @Override
        public XMLStreamReader createXMLStreamReader(String systemId, Reader reader) throws XMLStreamException {
            return decorator.apply(factory.createXMLStreamReader(systemId, reader));
        }

        @Override
        public XMLEventReader createXMLEventReader(Reader reader) throws XMLStreamException {
            // Event readers are returned as the wrapped factory builds them, without decoration,
            // so attribute names read through the event API carry no '@' prefix.
            return factory.createXMLEventReader(reader);
        }

        @Override
        public XMLEventReader createXMLEventReader(String systemId, Reader reader) throws XMLStreamException {
            return factory.createXMLEventReader(systemId, reader);
        }

        @Override
        public XMLEventReader createXMLEventReader(XMLStreamReader reader) throws XMLStreamException {
            // The given stream reader is passed on unchanged; it is decorated only if the caller
            // obtained it from one of this wrapper's createXMLStreamReader overloads.
            return factory.createXMLEventReader(reader);
        }

        @Override
        public XMLEventReader createXMLEventReader(Source source) throws XMLStreamException {
            return factory.createXMLEventReader(source);
        }

        @Override
        public XMLEventReader createXMLEventReader(InputStream stream) throws XMLStreamException {
            return factory.createXMLEventReader(stream);
        }

        @Override
        public XMLEventReader createXMLEventReader(InputStream stream, String encoding) throws XMLStreamException {
            return factory.createXMLEventReader(stream, encoding);
        }

        @Override
        public XMLEventReader createXMLEventReader(String systemId, InputStream stream) throws XMLStreamException {
            return factory.createXMLEventReader(systemId, stream);
        }

        @Override
        public XMLStreamReader createFilteredReader(XMLStreamReader reader, StreamFilter filter)
                throws XMLStreamException {
            // A filtered reader wraps whatever reader the caller supplies and is not decorated
            // again here.
            return factory.createFilteredReader(reader, filter);
        }

        @Override
        public XMLEventReader createFilteredReader(XMLEventReader reader, EventFilter filter)
                throws XMLStreamException {
            return factory.createFilteredReader(reader, filter);
        }

        @Override
        public XMLResolver getXMLResolver() {
            return factory.getXMLResolver();
        }

        @Override
        public void setXMLResolver(XMLResolver resolver) {
            factory.setXMLResolver(resolver);
        }

        @Override
        public XMLReporter getXMLReporter() {
            return factory.getXMLReporter();
        }

        @Override
        public void setXMLReporter(XMLReporter reporter) {
            factory.setXMLReporter(reporter);
        }

        @Override
        public void setProperty(String name, Object value) {
            // The property is stored on the wrapped factory, so readers it creates afterwards see
            // the property; the wrapper itself stores nothing.
            factory.setProperty(name, value);
        }

        @Override
        public Object getProperty(String name) {
            return factory.getProperty(name);
        }

        @Override
        public boolean isPropertySupported(String name) {
            return factory.isPropertySupported(name);
        }

        @Override
        public void setEventAllocator(XMLEventAllocator allocator) {
            factory.setEventAllocator(allocator);
        }

        @Override
        public XMLEventAllocator getEventAllocator() {
            return factory.getEventAllocator();
        }
    }

    /**
     * Reports every attribute's name with an '@' prefix, so {@code <order id="7">} is read as
     * {@code {"order": {"@id": "7"}}}, the convention the XML target writes back as attributes.
     */
    static final class XmlAttributeDecoratorDelegate extends StreamReaderDelegate {

        XmlAttributeDecoratorDelegate(XMLStreamReader reader) {
            super(reader);
        }

        @Override
        public String getAttributeLocalName(int index) {
            // Only the by-index local name changes: for <order id="7">, index 0 yields "@id"
            // rather than "id". getAttributeName and value lookups by namespace and name still use
            // the unprefixed name, because StreamReaderDelegate forwards them unchanged.
            return "@" + super.getAttributeLocalName(index);
        }
    }
}
