/*
 * Decrypts payloads posted to the load balancer server into attribute maps and encrypts response
 * maps for the reply. The caller sets the logger and server key, then calls init, which loads the
 * decryptor and encryptor by class name, keys them, creates the SAX parser factory and loads the
 * XML response template. processRequest decrypts the payload and parses it as a JSON object of
 * strings under a shared lock, returning null when inactive or when either step fails.
 * generateResponse serializes a map to JSON and encrypts it. The XML variants parse and build
 * responses from the same components.
 */
package com.lanteza.wms.plugin.loadbalancer.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.plugin.loadbalancer.encryption.ILoadBalancerDecrypt;
import com.lanteza.wms.plugin.loadbalancer.encryption.ILoadBalancerEncrypt;
import com.lanteza.wms.plugin.loadbalancer.utils.ILoadBalancerXMLParser;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * The type Load Balancer Server Communication.
 */
public class LoadBalancerServerCommunication implements ILoadBalancerServerCommunication {
    /**
     * Source name passed with every logger call from this class.
     */
    private static final Class<LoadBalancerServerCommunication> CLASS = LoadBalancerServerCommunication.class;
    /**
     * Classpath resource that init reads into clientCommsTranslated; the XML response builder
     * fills its ATTRIBUTELIST placeholder.
     */
    private final String serverCommunicationResponseXMLClass = "/com/lanteza/wms/plugin/loadbalancer/templates/ServerResponseXML.xml";
    private final boolean sendCommandsAsXML = false;
    /**
     * Held for the whole of processRequest, so only one request at a time is decrypted and parsed
     * through this object.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Instantiated by reflection in init, so the named class needs an accessible no-argument
     * constructor and must implement ILoadBalancerDecrypt; any failure, including a failed cast,
     * is caught and marks this object inactive.
     */
    private String decryptorClass = "com.lanteza.wms.plugin.loadbalancer.encryption.LoadBalancerDecrypt";
    private String encryptorClass = "com.lanteza.wms.plugin.loadbalancer.encryption.LoadBalancerEncrypt";
    private String xmlParserClass = "com.lanteza.wms.plugin.loadbalancer.server.LoadBalancerServerXMLParser";
    private String clientCommsTranslated = "";
    private Logger logger = null;
    private ILoadBalancerDecrypt communicationDecrypter = null;
    private ILoadBalancerEncrypt communicationEncrypter = null;
    private ILoadBalancerXMLParser communicationXMLParser = null;
    private SAXParserFactory parserFactory = null;
    private String serverKey = "";
    private boolean debug = false;
    /**
     * Starts true; init clears it when either component cannot be created, and processRequest
     * returns null while it is false.
     */
    private boolean active = true;

    @Override
    /**
     * Setup the decryption and encryption components with the server key
     */
    public boolean init() {

        //Assign decryption and encryption components
        try {
            // A failure here does not skip the encryptor attempt, so both missing classes are
            // logged before init returns false.
            communicationDecrypter = (ILoadBalancerDecrypt) Class.forName(getDecryptorClass()).newInstance();
        } catch (Exception e) {
            logger.LogMessageInfo(CLASS.getName(), "Decryption class not found, not initialising");
            active = false;

        }

        try {
            communicationEncrypter = (ILoadBalancerEncrypt) Class.forName(getEncryptorClass()).newInstance();
        } catch (Exception e) {
            logger.LogMessageInfo(CLASS.getName(), "Encryption class not found, not initialising");
            active = false;
        }

        // Returning here keeps the unset components from being keyed; the parser factory and
        // template also stay unset.
        if (!active) {
            return false;
        }

        // The server key is read only here, so setServerKey must come before init, and a later
        // change does not rekey the components.
        communicationDecrypter.setLogger(logger);
        communicationDecrypter.setKey(getServerKey());
        communicationDecrypter.initialiseDecryptor();

        communicationEncrypter.setLogger(logger);
        communicationEncrypter.setKey(getServerKey());
        communicationEncrypter.initialiseEncryptor();

        //Setup SAX Parser factory
        parserFactory = SAXParserFactory.newInstance();

        //Load in the XML response template
        clientCommsTranslated = ReturnFileClass(serverCommunicationResponseXMLClass);

        // Always true at this point, because the false case returned above.
        return active;
    }

    @Override
    public void setDecrytorClass(String decrypterClass) {
        this.decryptorClass = decrypterClass;

    }

    @Override
    public String getDecryptorClass() {
        return decryptorClass;
    }

    @Override
    public void setEncrytorClass(String encrypterClass) {
        this.encryptorClass = encrypterClass;
    }

    @Override
    public String getEncryptorClass() {
        return encryptorClass;
    }

    @Override
    public String getXMLParserClass() {
        return xmlParserClass;
    }

    @Override
    public void setXMLParserClass(String xmlParserClass) {
        this.xmlParserClass = xmlParserClass;
    }

    @Override
    public String getServerKey() {
        return serverKey;
    }

    @Override
    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }

    @Override
    public boolean getDebug() {
        return debug;
    }

    @Override
    public void setDebug(boolean logDebug) {
        this.debug = logDebug;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public boolean getActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Produces the map from the decrypted JSON text. It returns null when inactive, when
     * decryption throws, or when the text does not map to string keys and values; the caller
     * treats null as a rejected request.
     */
    @Override
    public Map<String, String> processRequest(IHTTPRequest httpRequest, IHTTPResponse httpResponse, String data, String remoteID) {
        //Only support JSON
        if (getActive() == false) {
            return null;
        }

        try {
            // The finally block releases the lock on every return path, including the early null
            // after a failed decrypt.
            lock.lock();
            String decodedOutput = "";
            Map<String, String> receivedMap = null;
            try {
                decodedOutput = communicationDecrypter.decryptData(data);
            } catch (Exception e) {
                if (getDebug()) {
                    logger.LogMessageDebug(CLASS.getName(), "Decoded request failed exception was " + e);
                }
                // A failed decrypt rejects the request.
                return null;
            }

            System.out.println("output = " + decodedOutput);
            receivedMap = extractDataFromJson(decodedOutput);

            return receivedMap;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Jackson maps the text to a string map, so {"Client-ClientName":"edge1"} yields one entry,
     * while a nested object as a value fails mapping and the method returns null.
     */
    private Map<String, String> extractDataFromJson(String data) {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, String> map = new HashMap<>();
        try {
            map = objectMapper.readValue(data, new TypeReference<Map<String, String>>() {
            });
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // A payload that is not a JSON object of strings, or null when it did not decrypt,
            // returns null so that the request is rejected.
            e.printStackTrace();
            map = null;
        }
        return map;
    }

    /**
     * Turns external general and parameter entities off on the shared factory before each parse.
     * Unlike the JSON path, a parse failure yields an empty map rather than null, and the remote
     * address is logged.
     */
    @Deprecated(forRemoval = true)
    private Map<String, String> extractDataFromXML(IHTTPRequest httpRequest, String data) {
        Map<String, String> receivedMap = new HashMap<>();

        //Parse any incoming data
        try {
            // Block external entities
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = parserFactory.newSAXParser();
            InputStream is = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
            saxParser.parse(new InputSource(is), communicationXMLParser.getDefaultHandler());
            receivedMap.putAll(communicationXMLParser.getData());
        } catch (Exception e) {
            logger.LogMessageInfo(CLASS.getName(), "Unable to parse message, perhaps incorrect key for IP: " + httpRequest.getRemoteAddr());
        }
        return receivedMap;
    }

    /**
     * Responses are always produced in JSON; the XML builder is not called from here.
     */
    @Override
    public String generateResponse(Map<String, String> dataMap) {
        return generateResponseJson(dataMap);
    }

    /**
     * Serializes and then encrypts the map. If serialization throws, encrypted stays null and the
     * caller gets null, which the HTTP provider turns into an empty body.
     */
    private String generateResponseJson(Map<String, String> dataMap) {
        String response = null;
        String encrypted = null;

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            //object to string via Jackson
            response = objectMapper.writeValueAsString(dataMap);
            encrypted = communicationEncrypter.encryptData(response);
        } catch (JsonProcessingException e) {
            logger.LogMessageError(CLASS.getName(), "error processing json response");
        }

        // Debug logging writes both the plaintext JSON and the ciphertext.
        if (debug) {
            logger.LogMessageDebug(CLASS.getName(), "Response after attributes is " + response);
            logger.LogMessageDebug(CLASS.getName(), "Response after encryption is " + encrypted);
        }

        return encrypted;
    }

    /**
     * Emits only keys starting with "Client-" or "Server-", each as an Attribute block holding
     * Name and Value. For example, {Client-A=1, Other=2} gives a single block for Client-A; a null
     * map leaves the placeholder replaced by an empty string.
     */
    @Deprecated(forRemoval = true)
    private String generateResponseXML(Map<String, String> dataMap) {
        //Use templates and return actual data from server interface
        String translated = clientCommsTranslated;
        if (getDebug() == true) {
            logger.LogMessageDebug(CLASS.getName(), "Response file is " + translated);
        }

        String attributeList = "";
        if (dataMap != null) {

            //Generate List of attributes and names
            for (String name : dataMap.keySet()) {

                if (name.startsWith("Client-") || name.startsWith("Server-")) {

                    //Generate new Block
                    String attrib = "<Attribute>\n";
                    attrib += "<Name>" + name + "</Name>\n";
                    attrib += "<Value>" + dataMap.get(name) + "</Value>\n";
                    attrib += "</Attribute>\n";

                    attributeList += attrib;
                }
            }
        }

        //Template placeholder is ATTRIBUTELIST
        translated = translated.replace("ATTRIBUTELIST", attributeList);

        if (getDebug() == true) {
            logger.LogMessageDebug(CLASS.getName(), "Response after attributes is " + translated);
        }
        //Encrypt result
        String xmlRequestEnc = communicationEncrypter.encryptData(translated);
        if (getDebug() == true) {
            logger.LogMessageDebug(CLASS.getName(), "Response after encryption is " + xmlRequestEnc);
        }
        return xmlRequestEnc;
    }

    /**
     * Return file class.
     *
     * @param filePath the file path
     * @return the string
     */
    @Deprecated(forRemoval = true)
    public String ReturnFileClass(String filePath) {
        // Reads the resource line by line and appends a newline after each line, so the text
        // always ends with one. Any exception is swallowed, including the one from a null stream
        // for a missing resource, and whatever was read is returned; a missing resource therefore
        // gives an empty string.
        StringBuffer returnByteArray = new StringBuffer();
        String encoding = "UTF-8";
        String line = "";
        InputStream in = this.getClass().getResourceAsStream(filePath);
        try {
            BufferedReader bin = new BufferedReader(new InputStreamReader(new BufferedInputStream(in), encoding));
            while ((line = bin.readLine()) != null) {
                returnByteArray.append(line + "\n");
            }
            bin.close();
            in.close();
        } catch (Exception e) {
        }
        return returnByteArray.toString();
    }

}
