/*
 * Reads a downloaded publication XML file from local storage and writes its publications, events,
 * report specs, contacts and dependency links into the local database through one
 * InCaseOfDbAdapter, which the constructor opens and close() releases. ParseAndSavePub is the main
 * path: it parses the file with external entities turned off and reads header fields from the
 * first Pub element. For each CGPublication it then gathers fields, saves every CGEvent as soon as
 * that event's children are read, and finally saves the publication row. The outcome goes back
 * both as a SAVE_STATUS return value and through the request's status and error message, and
 * getStatusMessage turns a status into text for the user. Base64 image payloads are decoded with
 * Android's Base64, and contact lists are stored as Java-serialized bytes.
 */
package com.obsator.incaseof;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.util.DomUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * This class is used to extract the XML publication and then
 * populate the local database with that data
 */
public class PubWebExtractor {

	/**
	 * GUID of the last CGPublication that ParseAndSavePub saved; it stays "" until one is saved
	 * and is not cleared when a new parse starts, so a later failed call leaves the earlier value
	 * in place.
	 */
	public String PubGUID="";

	/**
	 * ParseAndSavePub itself only produces SUCCESS, PASSWORD_FAIL, SAVE_PUBLICATION_FAIL and
	 * SAVE_GENERAL_FAIL; getStatusMessage has a text for every value.
	 */
	public enum SAVE_STATUS {
		SUCCESS, PASSWORD_FAIL, PASSWORD_CHANGED, NETWORK_FAIL, SAVE_PUBLICATION_FAIL, SAVE_EVENT_FAIL, SAVE_CONTACT_FAIL, SAVE_GENERAL_FAIL, ALREADY_INSTALLED, SOME_ERROR, ASYNCH_STARTED, WAITING 
	}

	/**
	 * Opened in the constructor and set to null by close(); every database step in ParseAndSavePub
	 * goes through it, so using the extractor after close() ends in a NullPointerException that is
	 * caught there and reported as SAVE_GENERAL_FAIL.
	 */
	private InCaseOfDbAdapter dbAdapter;

	Context mContext = null;

	/**
	 * The database is opened straight away, so each instance holds an open adapter until close()
	 * is called.
	 */
	public PubWebExtractor(Context context) {

		mContext = context;
		dbAdapter = new InCaseOfDbAdapter(mContext);
		dbAdapter.open();
	}

	/**
	 * Only the stored context changes; the adapter built in the constructor keeps the context it
	 * was created with.
	 */
	void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Setting the adapter to null makes a second close() do nothing instead of closing it twice.
	 */
	public void close() {
		if (dbAdapter != null) {
			dbAdapter.close();
			dbAdapter = null;
		}
	}

	/**
	 * Static, so one table is shared by every instance; it has 128 entries indexed by the
	 * character's ASCII code and is filled lazily by initDecodingTable.
	 */
	private static byte[] decodingTable = null;

	/**
	 * Builds the table only on the first call; characters outside the 64-character alphabet keep
	 * the default 0. For example 'A' (65) maps to 0, 'a' (97) to 26 and '/' (47) to 63.
	 */
	protected void initDecodingTable() {
		if (decodingTable == null) {
			String encodingTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
			decodingTable = new byte[128];
			// map each base64 character to its 6-bit value
			for (int i = 0; i < encodingTable.getBytes().length; i++) {
				decodingTable[encodingTable.getBytes()[i]] = (byte) i;
			}
		}
	}

	/* Retrieve message corresponding to status code */
	public String getStatusMessage(SAVE_STATUS statusCode) {
		String retorno;
		// A switch on an enum throws NullPointerException when statusCode is null; the default
		// branch is only reached if a constant is added to SAVE_STATUS without a case here.
		switch (statusCode) {
		case SUCCESS:
			retorno = "Successfully downloaded and saved";
			break;
		case PASSWORD_FAIL:
			retorno = "Password was incorrect";
			break;
		case PASSWORD_CHANGED:
			retorno = "Password has changed.  Please enter the new password when prompted.";
			break;
		case NETWORK_FAIL:
			retorno = "Network failure.  Please try again later.";
			break;
		case SAVE_PUBLICATION_FAIL:
			retorno = "Error saving Crisis Guide Publication, please try again later.";
			break;
		case SAVE_EVENT_FAIL:
			retorno = "Error saving Crisis Guide Event, please try again later.";
			break;
		case SAVE_CONTACT_FAIL:
			retorno = "Error saving Crisis Guide Contact, please try again later.";
			break;
		case SAVE_GENERAL_FAIL:
			retorno = "Error saving Crisis Guide, please try again later.";
			break;
		case ALREADY_INSTALLED:
			retorno = "This Crisis Guide version is already installed.";
			break;
		case SOME_ERROR:
			retorno = "Password was incorrect.";
			break;
		case ASYNCH_STARTED:
			retorno = "Downloading Crisis Guide . . .";
			break;
		case WAITING:
			retorno = "Waiting for Download";
			break;
		default:
			retorno = "Unexpected Status";
		}
		return retorno;
	}

	/**
	 * Expects a non-null request and a path to a readable XML file. Every failure ends up in the
	 * request's status and message as well as in the return value, so callers may read either one.
	 * Nothing here opens a database transaction, so rows already handed to dbAdapter before a
	 * later failure are not undone by this method.
	 */
	public SAVE_STATUS ParseAndSavePub(PublicationRequest request, String localTmpFile) {
		Integer cgPubId = null;
		String cgPubTitle = null;
		String cgPubDetail = null;
		Integer cgOrgId = null;
		Integer cgVersion = null;
		String cgAppStatusCode = null;
		String cgUpdated = null;
		String cgImageIdFormat = "";
		String cgImageIdDescription = "";
		Integer cgImageId = null;
		byte[] cgImageData = null;
		String cgImageIDGraphic;
		String boldColor = null;
		String muteColor = null;
		String borderColor = null;
		String textColor = null;
		Integer publishedId = null;
		String authType = null;
		String pubGUID = null;
		String orgName = null;
		String pubPass = null;
		String colorBox = null; // box display color for events
		String contentOwnership = null;
		String gradientBGFlag = null;
		String planExpiration = null;

		String watermarkDescr = null;
		byte[] watermarkData = null;
		String watermarkIDGraphic = null;
		String watermarkPosition = null;
		String watermarkType = null;
		String layout = null;

		String RefGuid = null;
		String RefPass = null;
		String IsLibraryFlag = "N";
		String DependPubGUIDlist = null;
		String CustomMenu = null;

		SAVE_STATUS retorno = SAVE_STATUS.SUCCESS;

		// initialize the request error code and error message to show no
		// errors...
		request.setErrorMessage("");
		// Clearing the status and message first means a request reused from an earlier run does
		// not keep a stale error.
		request.setSaveStatus(retorno);

		// Any exception from opening, parsing or saving, such as FileNotFoundException,
		// NumberFormatException from Integer.parseInt or IllegalArgumentException from Base64
		// decoding, is caught below and becomes SAVE_GENERAL_FAIL, except SAXParseException, which
		// becomes SAVE_PUBLICATION_FAIL.
		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the downloaded document
			try {
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// parser does not support these features
			}
			DocumentBuilder docBldr = dbFactory.newDocumentBuilder();
			File tmpFile = new File(localTmpFile);
			FileInputStream finStream = new FileInputStream(tmpFile);

			InputSource inputSource = new InputSource(finStream);
			Document doc;
			// The finally block closes the input stream whether or not parsing throws, so a
			// malformed file does not leave it open.
			try {
				doc = docBldr.parse(inputSource);
			} finally {
				finStream.close();
			}

			String pname = "";

			// Publication/Crisis Guides are the documents - get all for
			// processing
			NodeList pubNodes = doc.getElementsByTagName("Pub");
			// Only the first Pub element is read for header fields; if the document has no Pub
			// element, nothing is saved and SUCCESS is returned.
			if (pubNodes.getLength() > 0) {
				Node pnode = pubNodes.item(0);

				// Walks only the element children of that Pub, in document order, so later
				// elements with the same tag overwrite earlier values.
				if (pnode.hasChildNodes()) {
					Element pubTag = DomUtils.getFirstElement(pnode);
					while (pubTag != null) {

						// An Error element stops everything with PASSWORD_FAIL and its text as the
						// message, before any database write; elements after it are never read.
						if (pubTag.getTagName().equalsIgnoreCase("Error")) {
							retorno = SAVE_STATUS.PASSWORD_FAIL;
							request.setErrorMessage(pubTag.getTextContent());
							request.setSaveStatus(retorno);
							return retorno; // return here and not process SQL
						} else if (pubTag.getTagName().equalsIgnoreCase("PublishedID")) {
							pname = pubTag.getTextContent();
							if (pname != null && !pname.equalsIgnoreCase("")) {
								// Empty text leaves the field null. Text that is not a plain
								// integer, for example " 12" with a leading space, throws
								// NumberFormatException and the whole call reports
								// SAVE_GENERAL_FAIL.
								publishedId = Integer.parseInt(pname);
							}
						} else if (pubTag.getTagName().equalsIgnoreCase("PubGUID")) {
							pname = pubTag.getTextContent();
							pubGUID = pname;
						} else if (pubTag.getTagName().equalsIgnoreCase("Version")) {
							pname = pubTag.getTextContent();
							if (pname != null && !pname.equalsIgnoreCase("")) {
								cgVersion = Integer.parseInt(pname);
							}
						} else if (pubTag.getTagName().equalsIgnoreCase("Updated")) {
							pname = pubTag.getTextContent();
							cgUpdated = pname;

						} else if (pubTag.getTagName().equalsIgnoreCase("AuthType")) {
							pname = pubTag.getTextContent();
							authType = pname;

						} else if (pubTag.getTagName().equalsIgnoreCase("RefGUID")) {
							pname = pubTag.getTextContent();
							RefGuid = pname;

						} else if (pubTag.getTagName().equalsIgnoreCase("RefPass")) {
							pname = pubTag.getTextContent();
							RefPass = pname;

						}

						pubTag = DomUtils.getNextElement(pubTag);
					} // while
				}

				// process all the elements in the branch of doc with Pub as root
				if (pubNodes.item(0).getChildNodes().getLength() > 0) {

					// The search covers the whole document, not just the first Pub, so
					// CGPublication elements anywhere in the file are each processed and saved.
					NodeList cgPubNodes = doc.getElementsByTagName("CGPublication");
					// The publication fields are declared outside this loop and never reset, so a
					// second CGPublication that lacks, say, BoldColor is saved with the first
					// one's value.
					for (int cgPubIdx = 0; cgPubIdx < cgPubNodes.getLength(); cgPubIdx++) {
						Node cgPublicationNode = cgPubNodes.item(cgPubIdx);
						NodeList cgPubChildNodes = cgPublicationNode.getChildNodes();
						// -1 means no stored row was found for this publication's GUID; it is
						// reset for each CGPublication and passed to loadOrgPublication as its
						// sequence.
						int seq = -1;
						// getChildNodes also returns text and whitespace nodes, named "#text",
						// which match no branch and are skipped.
						for (int cgPubChild = 0; cgPubChild < cgPubChildNodes.getLength(); cgPubChild++) {
							Node cgPubChildNode = cgPubChildNodes.item(cgPubChild);
							String cgPubChildNodeName = cgPubChildNode.getNodeName();

							if (cgPubChildNodeName.equalsIgnoreCase("PubTitle")) {
								cgPubTitle = cgPubChildNode.getTextContent();

							} else if (cgPubChildNodeName.equalsIgnoreCase("PubID")) {
								pname = cgPubChildNode.getTextContent();
								if (pname != null && !pname.equalsIgnoreCase("")) {
									cgPubId = Integer.parseInt(pname);
								}
							} else if (cgPubChildNodeName.equalsIgnoreCase("OrgID")) {
								pname = cgPubChildNode.getTextContent();
								if (pname != null && !pname.equalsIgnoreCase("")) {
									cgOrgId = Integer.parseInt(pname);
								}
							} else if (cgPubChildNodeName.equalsIgnoreCase("AppStatusCode")) {
								cgAppStatusCode = cgPubChildNode.getTextContent();
							} else if (cgPubChildNodeName.equalsIgnoreCase("ImageID")) {
								pname = cgPubChildNode.getTextContent();
								if (pname != null && !pname.equalsIgnoreCase("")) {
									cgImageId = Integer.parseInt(pname);
								}
							} else if (cgPubChildNodeName.equalsIgnoreCase("ImageIDFormat")) {
								cgImageIdFormat = cgPubChildNode.getTextContent();
							} else if (cgPubChildNodeName.equalsIgnoreCase("ImageIDDescription")) {
								cgImageIdDescription = cgPubChildNode.getTextContent();
							} else if (cgPubChildNodeName.equalsIgnoreCase("ImageIDGraphic")) {
								cgImageIDGraphic = cgPubChildNode.getTextContent();
								if (cgImageIDGraphic != null && !cgImageIDGraphic.equalsIgnoreCase("")) {
									cgImageData = b64Tobyte(cgImageIDGraphic);
								}
							} else if (cgPubChildNodeName.equalsIgnoreCase("BoldColor")) {
								boldColor = cgPubChildNode.getTextContent();
							} else if (cgPubChildNodeName.equalsIgnoreCase("MuteColor")) {
								muteColor = cgPubChildNode.getTextContent();
							} else if (cgPubChildNodeName.equalsIgnoreCase("BorderColor")) {
								borderColor = cgPubChildNode.getTextContent();
							} else if (cgPubChildNodeName.equalsIgnoreCase("TextColor")) {
								textColor = cgPubChildNode.getTextContent();
							} else if (cgPubChildNodeName.equalsIgnoreCase("Password")) {
								pname = cgPubChildNode.getTextContent();
								pubPass = pname;
							} else if (cgPubChildNodeName.equalsIgnoreCase("OrgName")) {
								pname = cgPubChildNode.getTextContent();
								orgName = pname;

							} else if (cgPubChildNodeName.equalsIgnoreCase("BoxColor")) {
								pname = cgPubChildNode.getTextContent();
								colorBox = pname;

							} else if (cgPubChildNodeName.equalsIgnoreCase("ContentOwnership")) {
								pname = cgPubChildNode.getTextContent();
								contentOwnership = pname;

							} else if (cgPubChildNodeName.equalsIgnoreCase("GradientBGflag")) {
								pname = cgPubChildNode.getTextContent();
								gradientBGFlag = pname;

							} else if (cgPubChildNodeName.equalsIgnoreCase("PlanExpiration")) {
								pname = cgPubChildNode.getTextContent();
								planExpiration = pname;

							} else if (cgPubChildNodeName.equalsIgnoreCase("WatermarkIDDescription")) {
								watermarkDescr = cgPubChildNode.getTextContent();

							} else if (cgPubChildNodeName.equalsIgnoreCase("watermarkPosition")) {
								watermarkPosition = cgPubChildNode.getTextContent();

							} else if (cgPubChildNodeName.equalsIgnoreCase("WatermarkIDFormat")) {
								watermarkType = cgPubChildNode.getTextContent();

							} else if (cgPubChildNodeName.equalsIgnoreCase("WatermarkIDGraphic")) {
								watermarkIDGraphic = cgPubChildNode.getTextContent();
								if (watermarkIDGraphic != null && !watermarkIDGraphic.equalsIgnoreCase("")) {
									watermarkData = b64Tobyte(watermarkIDGraphic);
								}
							} else if (cgPubChildNodeName.equalsIgnoreCase("PubGUID")) {
								// Overrides any PubGUID read from the Pub header, so this value is
								// the one used for the event cleanup, the saved row and the
								// dependency links.
								pubGUID = cgPubChildNode.getTextContent();

								// this next portion is to ensure the sequence field
								// will be preserved: it is read before deletePubEvent
								// removes the publication's row
								Cursor cr = dbAdapter.fetchPubByPubGUID(pubGUID);
								// A SEQUENCE value that is not numeric throws
								// NumberFormatException and fails the whole call as
								// SAVE_GENERAL_FAIL.
								if (cr.getCount() > 0) {
									cr.moveToFirst();
									seq = Integer.parseInt(dbAdapter.dbGetString(cr, "SEQUENCE"));
								}
								// The cursor is closed before deletePubEvent runs. Events are
								// written as each CGEvent is reached, so whether PubGUID comes
								// before or after the CGEvent elements decides whether
								// deletePubEvent runs before or after those events are loaded.
								cr.close();

								// remove the existing events of this publication
								// before the new ones are loaded
								dbAdapter.deletePubEvent(pubGUID);
							} else if (cgPubChildNodeName.equalsIgnoreCase("layout")) {
								layout = cgPubChildNode.getTextContent();

							} else if (cgPubChildNodeName.equalsIgnoreCase("DependPubGUIDlist")) {
								DependPubGUIDlist = cgPubChildNode.getTextContent();

							} else if (cgPubChildNodeName.equalsIgnoreCase("CustomMenu")) {
								CustomMenu = cgPubChildNode.getTextContent();

							} else if (cgPubChildNodeName.equalsIgnoreCase("IsLibraryFlag")) {
								// Null or empty text falls back to "N"; any other text, such as
								// "Y", is stored as given.
								IsLibraryFlag = cgPubChildNode.getTextContent();
								if (IsLibraryFlag == null) {
									IsLibraryFlag = "N";
								}

								if (IsLibraryFlag.length() == 0) {
									IsLibraryFlag = "N";
								}

							} else if (cgPubChildNodeName.equalsIgnoreCase("CGEvent")) {

								// Each CGEvent starts from fresh locals, so nothing carries over
								// between events; missing text fields reach loadEvents as "" and
								// missing numbers as null.
								String eImgIdFormat = "";
								String eImgIdDescription = "";

								String eImgActionIdFormat = "";
								String eImgActionIdDescription = "";

								String eDiagLabel = "";
								String eDiagDescription = "";
								String eDiagIdFormat = "";

								String eDescription = "";
								String eName = "";
								Integer eventId = null;
								Integer relEventToPub = null;
								Integer eSequence = null;
								byte[] eventImgData = null;
								byte[] eventImgActionData = null;
								byte[] eventDiagIdData = null;

								String eResponderHTML = "";
								String eAltAction = "";
								String eFormGUID = "";
								String eType = "";

								// Holds one map per CGContact child of this event; it is
								// serialized to bytes once the event's children have been read.
								List<Map<String, String>> lstContacts = new ArrayList<Map<String, String>>();

								NodeList cgEventNodes = cgPubChildNode.getChildNodes();
								for (int cgEvtChild = 0; cgEvtChild < cgEventNodes.getLength(); cgEvtChild++) {
									Node cgEvtChildNode = cgEventNodes.item(cgEvtChild);
									String cgEvtChildNodeName = cgEvtChildNode.getNodeName();
									if (cgEvtChildNodeName.equalsIgnoreCase("EventID")) {
										pname = cgEvtChildNode.getTextContent();
										if (pname != null && !pname.equalsIgnoreCase("")) {
											eventId = Integer.parseInt(pname);
										}

									} else if (cgEvtChildNodeName.equalsIgnoreCase("PubID")) {
										pname = cgEvtChildNode.getTextContent();
										if (pname != null && !pname.equalsIgnoreCase("")) {
											relEventToPub = Integer.parseInt(pname);
										}

									} else if (cgEvtChildNodeName.equalsIgnoreCase("EventName")) {
										pname = cgEvtChildNode.getTextContent();
										eName = pname;
									} else if (cgEvtChildNodeName.equalsIgnoreCase("HTMLresponders")) {
										pname = cgEvtChildNode.getTextContent();
										eResponderHTML = pname;
									} else if (cgEvtChildNodeName.equalsIgnoreCase("AltAction")) {
										pname = cgEvtChildNode.getTextContent();
										eAltAction = pname;
									} else if (cgEvtChildNodeName.equalsIgnoreCase("EventType")) {
										pname = cgEvtChildNode.getTextContent();
										eType = pname;
									} else if (cgEvtChildNodeName.equalsIgnoreCase("EventDescription")) {
										pname = cgEvtChildNode.getTextContent();

										// replace Unicode replacement characters
										// and escape percent signs for HTML
										pname = pname.replaceAll("\uFFFD", "'");
										pname = pname.replaceAll("\uFFFD", "'");
										pname = pname.replaceAll("\uFFFD", "'");
										pname = pname.replaceAll(" \uFFFD ", " - ");
										pname = pname.replaceAll("\uFFFD", "\"");
										pname = pname.replaceAll("\uFFFD", "\"");
										// Only '%' is escaped here, so "50%" is stored as
										// "50&#37;".
										pname = pname.replaceAll("%", "&#37;");
										pname = pname.replaceAll("\uFFFD", " - ");

										eDescription = pname;
									} else if (cgEvtChildNodeName.equalsIgnoreCase("ImageIDFormat")) {
										pname = cgEvtChildNode.getTextContent();
										eImgIdFormat = pname;
									} else if (cgEvtChildNodeName.equalsIgnoreCase("ImageIDDescription")) {
										pname = cgEvtChildNode.getTextContent();
										eImgIdDescription = pname;
									} else if (cgEvtChildNodeName.equalsIgnoreCase("ImageIDGraphic")) {
										pname = cgEvtChildNode.getTextContent();
										if (pname != null && !pname.equalsIgnoreCase("")) {
											eventImgData = b64Tobyte(pname);
										}

									} else if (cgEvtChildNodeName.equalsIgnoreCase("ActionImageIDFormat")) {
										pname = cgEvtChildNode.getTextContent();
										eImgActionIdFormat = pname;
									} else if (cgEvtChildNodeName.equalsIgnoreCase("ActionImageIDDescription")) {
										pname = cgEvtChildNode.getTextContent();
										eImgActionIdDescription = pname;
									} else if (cgEvtChildNodeName.equalsIgnoreCase("ActionImageIDGraphic")) {
										pname = cgEvtChildNode.getTextContent();
										if (pname != null && !pname.equalsIgnoreCase("")) {
											eventImgActionData = b64Tobyte(pname);
										}
									} else if (cgEvtChildNodeName.equalsIgnoreCase("DiagramIDFormat")) {
										pname = cgEvtChildNode.getTextContent();
										eDiagIdFormat = pname;
									} else if (cgEvtChildNodeName.equalsIgnoreCase("DiagramIDDescription")) {
										pname = cgEvtChildNode.getTextContent();
										eDiagDescription = pname;
									} else if (cgEvtChildNodeName.equalsIgnoreCase("DiagramLabel")) {
										pname = cgEvtChildNode.getTextContent();
										eDiagLabel = pname;
									} else if (cgEvtChildNodeName.equalsIgnoreCase("DiagramIDGraphic")) {
										pname = cgEvtChildNode.getTextContent();
										if (pname != null && !pname.equalsIgnoreCase("")) {
											eventDiagIdData = b64Tobyte(pname);
										}
									} else if (cgEvtChildNodeName.equalsIgnoreCase("Sequence")) {
										pname = cgEvtChildNode.getTextContent();
										if (pname != null && !pname.equalsIgnoreCase("")) {
											// The text is read a second time but has the same
											// value that was just checked for emptiness.
											eSequence = Integer.parseInt(cgEvtChildNode.getTextContent());
										}
									} else if (cgEvtChildNodeName.equalsIgnoreCase("LiveForm")) {
										// Only FormGUID children are read; if there are several,
										// the last one wins.
										NodeList cecChildNodes = cgEvtChildNode.getChildNodes();

										for (int c = 0; c < cecChildNodes.getLength(); c++) {
											Node cecChildNode = cecChildNodes.item(c);
											String cecChildNodeName = cecChildNode.getNodeName();
											if (cecChildNodeName.equalsIgnoreCase("FormGUID")) {
												pname = cecChildNode.getTextContent();
												eFormGUID = pname;
											}

										}

									} else if (cgEvtChildNodeName.equalsIgnoreCase("CGReportSpec")) {
										// loadReportSpec is called as soon as this element ends,
										// with the PubID and EventID read so far, so those must
										// come before CGReportSpec inside the event or null ids
										// are passed. CancelCountdownSec defaults to 0, but empty
										// or non-numeric text throws NumberFormatException and
										// fails the whole call.
										NodeList cecChildNodes = cgEvtChildNode.getChildNodes();
										String in_AllowAnonymousYN = "";
										String in_GetLocationYN = "";
										String in_IncidentSpec = "";
										Integer in_CancelCountdownSec = 0;
										String in_AlertText = "";
										for (int c = 0; c < cecChildNodes.getLength(); c++) {
											Node cecChildNode = cecChildNodes.item(c);
											String cecChildNodeName = cecChildNode.getNodeName();
											if (cecChildNodeName.equalsIgnoreCase("AllowAnonymousYN")) {
												pname = cecChildNode.getTextContent();
												in_AllowAnonymousYN = pname;
											}
											else if (cecChildNodeName.equalsIgnoreCase("GetLocationYN")) {
												pname = cecChildNode.getTextContent();
												in_GetLocationYN = pname;
											}
											else if (cecChildNodeName.equalsIgnoreCase("IncidentSpec")) {
												pname = cecChildNode.getTextContent();
												in_IncidentSpec = pname;
											}
											else if (cecChildNodeName.equalsIgnoreCase("CancelCountdownSec")) {
												pname = cecChildNode.getTextContent();
												in_CancelCountdownSec = Integer.parseInt(pname);
											}
											else if (cecChildNodeName.equalsIgnoreCase("AlertText")) {
												pname = cecChildNode.getTextContent();
												in_AlertText = pname;
											}

										}
										dbAdapter.loadReportSpec(relEventToPub,eventId,in_CancelCountdownSec,in_AlertText,in_AllowAnonymousYN,in_GetLocationYN,in_IncidentSpec);
										
										
									} 
									
									else if (cgEvtChildNodeName.equalsIgnoreCase("CGContact")) {
										
										// The map keys start with a lower-case letter; a missing
										// child simply leaves its key out, and a repeated child
										// keeps its last value.
										Map<String, String> cMap = new HashMap<String, String>();

										NodeList cecChildNodes = cgEvtChildNode.getChildNodes();
										for (int c = 0; c < cecChildNodes.getLength(); c++) {
											Node cecChildNode = cecChildNodes.item(c);
											String cecChildNodeName = cecChildNode.getNodeName();
											if (cecChildNodeName.equalsIgnoreCase("CommMethodDescr")) {
												cMap.put("commMethodDescr", cecChildNode.getTextContent());
											}
											else if (cecChildNodeName.equalsIgnoreCase("CommNumOrAddr")) {
												cMap.put("commNumOrAddr", cecChildNode.getTextContent());
											}
											else if (cecChildNodeName.equalsIgnoreCase("ResponderOrganization")) {
												cMap.put("responderOrganization", cecChildNode.getTextContent());
											}
											else if (cecChildNodeName.equalsIgnoreCase("ResponderTitle")) {
												cMap.put("responderTitle", cecChildNode.getTextContent());
											}
											else if (cecChildNodeName.equalsIgnoreCase("ResponderName")) {
												cMap.put("responderName", cecChildNode.getTextContent());
											}
											else if (cecChildNodeName.equalsIgnoreCase("Instructions")) {
												cMap.put("instructions", cecChildNode.getTextContent());
											}
											
										}
										
										lstContacts.add(cMap);

									}

								}

								// The list of HashMaps of strings is Java-serialized;
								// serializeObject returns null on an IOException, in which case
								// loadEvents receives null for the contacts.
								byte[] contactListAsByte = serializeObject(lstContacts);

								/*
								 * save the events to the local database
								 */
								dbAdapter.loadEvents(eventId, relEventToPub, eImgIdDescription, eDiagIdFormat, eDiagDescription, eDescription, eImgIdFormat, eName, eventDiagIdData,
										eventImgData, eSequence, eDiagLabel, contactListAsByte, eImgActionIdDescription, eImgActionIdFormat, eventImgActionData, eResponderHTML,
										eAltAction, eFormGUID, eType);

							} // end CGEvent

						}

						/*
						 * save the publication to the local database
						 */
						dbAdapter.loadOrgPublication(cgPubId, cgPubTitle, cgPubDetail, cgOrgId, cgVersion, cgAppStatusCode, cgUpdated, cgImageId, cgImageIdFormat, cgImageIdDescription,
								cgImageData, boldColor, muteColor, borderColor, textColor, authType, pubPass, orgName, pubGUID, publishedId,
								colorBox, contentOwnership, gradientBGFlag, planExpiration, watermarkData, watermarkDescr,
								watermarkPosition, watermarkType,
								layout, seq, RefGuid, RefPass, IsLibraryFlag, DependPubGUIDlist, CustomMenu);

						// Updated after each publication, so once the loop ends it holds the GUID
						// of the last CGPublication in the document.
						PubGUID = pubGUID;
						// register the publications this one depends on
						if (DependPubGUIDlist != null && DependPubGUIDlist.length() > 0) {
							// The list is lower-cased and split on commas without trimming: "A,B"
							// gives "a" and "b", while "a, b" gives "a" and " b" with a leading
							// space. Each entry is linked to this publication with its password
							// and auth type.
							String[] arr = DependPubGUIDlist.toLowerCase().split(",");
							for (String lpg : arr) {
								dbAdapter.loadingUserLib(lpg, pubGUID, pubPass, authType);
							} // for

						} // If loading the referenced documents
					} // loop all Pub/CGPublication documents

				} // has child nodes - Level 2

			} // has Pub documents - Level 1

		} catch (SAXParseException e) {
			// Malformed XML is reported as a publication failure and returns at once with the
			// parser's message.
			retorno = SAVE_STATUS.SAVE_PUBLICATION_FAIL;
			request.setErrorMessage(e.getMessage());
			request.setSaveStatus(retorno);
			return retorno;
		} catch (Exception e) {
			// No return here, so control falls through and the status is written again below;
			// getMessage() may be null, for example for a NullPointerException, and that null
			// becomes the error message.
			retorno = SAVE_STATUS.SAVE_GENERAL_FAIL;
			request.setErrorMessage(e.getMessage());
			request.setSaveStatus(retorno);
		}

		// Only the SAXParseException path returns early. Other exceptions fall through to here and
		// keep the message set in the catch.
		if (retorno == SAVE_STATUS.SUCCESS) {
			// On success the message is cleared again, so the request never carries text from this
			// run.
			request.setErrorMessage("");
		}
		request.setSaveStatus(retorno);

		return retorno;
	}

	// decode base64 image for android
	byte[] b64decode(String data) {
		// Decodes base64 by hand with decodingTable and returns null for null, empty or
		// length-not-multiple-of-4 input. Output length is tLen*3/4, so 8 characters give 6 bytes;
		// '=' padding has no table entry, reads as 0 and is counted in that length.
		byte[] output = null;

		if (data != null && !data.equalsIgnoreCase("") && (data.length() % 4 == 0)) {

			if (decodingTable == null) {
				initDecodingTable();
			}

			int iCurrentInput = 0;
			int iCurrentOutput = 0;

			int tLen = data.length();
			int oLen = (tLen * 3) / 4;

			output = new byte[oLen];

			while (iCurrentInput < tLen) {

				// Multiples of four characters are converted into multiples of
				// three bytes.
				byte b0 = (byte) data.charAt(iCurrentInput++);
				byte b1 = (byte) data.charAt(iCurrentInput++);
				byte b2 = (iCurrentInput < tLen) ? (byte) data.charAt(iCurrentInput++) : (byte) 'A';
				byte b3 = (iCurrentInput < tLen) ? (byte) data.charAt(iCurrentInput++) : (byte) 'A';

				// Each group of four 6-bit values becomes three bytes. The first byte takes all
				// six bits of b0 and the top two of b1: values 19 and 22 give (19<<2)|(22>>4) =
				// 76|1 = 77.
				output[iCurrentOutput++] = (byte) (decodingTable[b0] << 2 | decodingTable[b1] >> 4);

				// These checks stop writes past the end of output when oLen is not a multiple of
				// 3.
				if (iCurrentOutput < oLen) {
					output[iCurrentOutput++] = (byte) ((decodingTable[b1] & 0xf) << 4 | decodingTable[b2] >> 2);
				}
				if (iCurrentOutput < oLen) {
					output[iCurrentOutput++] = (byte) ((decodingTable[b2] & 3) << 6 | decodingTable[b3]);
				}
			}
		}
		return output;
	}

	/**
	 * Uses Android's Base64 with DEFAULT flags on the string's bytes in the platform charset; a
	 * null argument throws NullPointerException, and bad padding makes Base64.decode throw
	 * IllegalArgumentException, which ParseAndSavePub reports as SAVE_GENERAL_FAIL.
	 */
	byte[] b64Tobyte(String base64Image) {
		byte[] imageAsBytes = Base64.decode(base64Image.getBytes(), Base64.DEFAULT);
		return imageAsBytes;
	}

	/**
	 * Unboxes each element in list order; a null element throws NullPointerException.
	 */
	public static byte[] toByteArray(List<Byte> in) {
		final int n = in.size();
		byte ret[] = new byte[n];
		for (int i = 0; i < n; i++) {
			ret[i] = in.get(i);
		}
		return ret;
	}
	
	/**
	 * Returns null instead of throwing when writing fails, for example when obj is not
	 * serializable. Closing the stream before toByteArray makes sure all buffered output is in
	 * bos.
	 */
	public static byte[] serializeObject(Object obj) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		byte[] bytOut = null;
		try {
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(obj);
			out.close();
			bytOut = bos.toByteArray();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return bytOut;

	}

	/**
	 * Same serialization as serializeObject, but the IOException reaches the caller instead of
	 * leading to a null result.
	 */
	public static byte[] getBytes(Object obj) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		oos.flush();
		oos.close();
		bos.close();
		byte[] data = bos.toByteArray();
		return data;
	}

}
