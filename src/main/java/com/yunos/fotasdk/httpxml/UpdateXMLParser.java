/*
 * Builds a FotaRootXmlInfo from update XML by walking its DOM tree. parse reads the string with a
 * DOCTYPE-refusing DOM parser and hands the root element to doParse. doParse requires a
 * YunOS_Update root, lets parseFota fill the system image fields, and, unless that block reports
 * NoError, passes each element child of the root to parseAppInfo. parseAppInfo turns every
 * matching item of an update, install or delete section into a SystemAppXmlInfo through
 * getSystemAppXmlInfo and appends it. XML and parse failures are logged rather than thrown, so
 * callers get whatever was filled in before the failure.
 */
package com.yunos.fotasdk.httpxml;

import com.yunos.fotasdk.model.FotaRootXmlInfo;
import com.yunos.fotasdk.model.SystemAppXmlInfo;
import com.yunos.fotasdk.util.TypeChange;
import com.yunos.fotasdk.util.UpdateLog;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UpdateXMLParser implements IUpdateParser {
	@Override
	public FotaRootXmlInfo parse(String xml) {
		// Created before any check, so null, empty or unparsable input still yields a non-null
		// object with its initial values.
		FotaRootXmlInfo fotaRootXmlInfo = new FotaRootXmlInfo();
		if (xml != null
				&& !"".equals(xml)) {
			try {
				InputSource ips = new InputSource(new StringReader(xml));
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				// remote XML: refuse DOCTYPE declarations where the parser supports it
				try {
					factory.setFeature(
							"http://apache.org/xml/features/disallow-doctype-decl",
							true);
				} catch (ParserConfigurationException ignored) {
				}
				// Reached even when the factory does not know the feature above, because that
				// ParserConfigurationException is swallowed; entity references are kept as
				// reference nodes instead of being replaced by their text.
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				// A malformed string raises SAXException here, which is logged below, so doParse
				// is skipped and the object keeps its initial values.
				Document doc = builder.parse(ips);
				Element rootNode = doc.getDocumentElement();
				doParse(fotaRootXmlInfo, rootNode);
			} catch (ParserConfigurationException e) {
				UpdateLog.e(
						"UpdateXMLParser ParserConfigurationException:", e);
			} catch (SAXException e) {
				UpdateLog.e("UpdateXMLParser SAXException:", e);
			} catch (IOException e) {
				UpdateLog.e("UpdateXMLParser IOException:", e);
			}

		}

		return fotaRootXmlInfo;
	}

	private void doParse(FotaRootXmlInfo fotaRootXmlInfo,
			Element rootNode) {
		try {
			// root
			if (!ConstantsBaseInfo.YunOS_Update.equals(rootNode
					.getNodeName())) {
				// A different root name leaves the result untouched and logs nothing.
				return;
			}	
			
			// root fota
			Node fotaRoot = getElementByTagName(rootNode,
					ConstantsFotaInfo.FOTA_Info);
			if (fotaRoot == null) {
				UpdateLog.e("UpdateXMLParser doParse fotaRoot is null");
				return;
			}
			// Both lookups search all descendants and take the first match in document order, so a
			// missing FOTA_Image reaches parseFota as null.
			parseFota(fotaRootXmlInfo, getElementByTagName((Element) fotaRoot,
					ConstantsFotaInfo.FOTA_Image));
			// app info is only parsed when the fota image reports an error
			if ("NoError".equals(fotaRootXmlInfo.getError())) {
				return;
			}
			

			// root app
			NodeList nodeList = rootNode.getChildNodes();
			// Only direct children of the root are visited, and each element among them goes to
			// parseAppInfo, FOTA_Info included.
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node infoNode = nodeList.item(i);
				if (infoNode == null
						|| (!(infoNode instanceof Element))) {
					// Text nodes such as the whitespace between tags land here and only produce a
					// log line.
					UpdateLog.e("UpdateXMLParser doParse app rootElem is null or not element");
					continue;
				}
				// parse app info
				Element infoElem = (Element) infoNode;
				parseAppInfo(fotaRootXmlInfo, infoElem);
			}

		} catch (Exception e) {
			UpdateLog.e("UpdateXMLParser Exception:", e);
		}
	}

	/**
	 * Sets the error text and, only when it is exactly NoError, the image fields from the direct
	 * children of FOTA_Image.
	 */
	private void parseFota(FotaRootXmlInfo fotaRootXmlInfo, Node node) {
		if (node == null
				|| (!(node instanceof Element))) {
			UpdateLog
					.e("UpdateXMLParser parseFota node is null or not Element");
			return;
		}

		Element root = (Element) node;
		if (!ConstantsFotaInfo.FOTA_Image.equals(root.getNodeName())) {
			return;
		}

		// The first Error anywhere under FOTA_Image is used; without one nothing is set and the
		// error keeps its initial value.
		Node errorNode = getElementByTagName(root, ConstantsFotaInfo.Error);
		if (errorNode == null) {
			UpdateLog.e("UpdateXMLParser parseFota errorNode is null");
			return;
		}
		// getTextContent includes surrounding whitespace, so <Error> NoError </Error> counts as an
		// error; such text is stored verbatim and the image fields stay unset.
		if (!"NoError".equals(errorNode.getTextContent())) {
			// error type
			fotaRootXmlInfo.setError(errorNode.getTextContent());
			return;
		}
		// no error
		fotaRootXmlInfo.setError("NoError");
		// parse
		// Only direct children are read. Unknown tags are ignored, and for a repeated tag the last
		// one wins.
		for (Node child = root.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (!(child instanceof Element)) {
				continue;
			}
			String name = child.getNodeName();
			String value = child.getTextContent();

			if (ConstantsFotaInfo.PhoneType.equals(name)) {
				fotaRootXmlInfo.setPhoneType(value);
			} else if (ConstantsFotaInfo.BaseVersion.equals(name)) {
				fotaRootXmlInfo.setBaseVersion(value);
			} else if (ConstantsFotaInfo.AndroidVersion.equals(name)) {
				fotaRootXmlInfo.setAndroidVersion(value);
			} else if (ConstantsFotaInfo.SystemVersion.equals(name)) {
				fotaRootXmlInfo.setSystemVersion(value);
			} else if (ConstantsFotaInfo.ReleaseType.equals(name)) {
				fotaRootXmlInfo.setReleaseType(value);
			} else if (ConstantsFotaInfo.VersionId.equals(name)) {
				fotaRootXmlInfo.setVersionId(value);
			} else if (ConstantsFotaInfo.RomId.equals(name)) {
				fotaRootXmlInfo.setRomId(value);
			} else if (ConstantsFotaInfo.TimeStamp.equals(name)) {
				// TimeStamp is stored as a long and SplitNum as an int, both converted by
				// TypeChange, while the other values stay strings.
				fotaRootXmlInfo.setTimeStamp(TypeChange.getStrToLong(value));
			} else if (ConstantsFotaInfo.UpdateInfoUrl.equals(name)) {
				fotaRootXmlInfo.setUpdateInfoUrl(value);
			} else if (ConstantsFotaInfo.UpdateInfoText.equals(name)) {
				fotaRootXmlInfo.setUpdateInfoText(value);
			} else if (ConstantsFotaInfo.DownloadUrl.equals(name)) {
				fotaRootXmlInfo.setDownloadUrl(value);
			} else if (ConstantsFotaInfo.Size.equals(name)) {
				fotaRootXmlInfo.setSize(value);
			} else if (ConstantsFotaInfo.SplitNum.equals(name)) {
				fotaRootXmlInfo.setSplitNum(TypeChange.getStrToInt(value));
			} else if (ConstantsFotaInfo.DownloadMd5.equals(name)) {
				fotaRootXmlInfo.setDownloadMd5(value);
			} else if (ConstantsFotaInfo.Cdn.equals(name)) {
				fotaRootXmlInfo.setCdn(value);
			} else if (ConstantsFotaInfo.OssDownloadUrl.equals(name)) {
				fotaRootXmlInfo.setOssDownloadUrl(value);
			}
		}
	}

	/**
	 * Turns one root child into SystemAppXmlInfo entries and keeps only items whose tag matches
	 * the section, so an InstallItem inside UPDATE_Info is skipped.
	 */
	private void parseAppInfo(FotaRootXmlInfo fotaRootXmlInfo, Element infoElem) {

		String nodeName = infoElem.getNodeName();

		UpdateLog.d("UpdateXMLParser doParse APP Type==" + nodeName);

		// Any other section name, FOTA_Info included, keeps this UpdateItem default.
		String itemTag = ConstantsBaseInfo.UpdateItem;
		if (ConstantsBaseInfo.UPDATE_Info.equals(nodeName)) {
			itemTag = ConstantsBaseInfo.UpdateItem;
		} else if (ConstantsBaseInfo.INSTALL_Info.equals(nodeName)) {
			itemTag = ConstantsBaseInfo.InstallItem;
		} else if (ConstantsBaseInfo.DELETE_Info.equals(nodeName)) {
			itemTag = ConstantsBaseInfo.DeleteItem;
		}

		// The first Error in document order anywhere in the section decides, which may be one
		// nested inside an item.
		Node errorNode = getElementByTagName(infoElem, ConstantsBaseInfo.Error);
		if (errorNode == null) {
			UpdateLog.e("UpdateXMLParser parseAppInfo errorNode is null");
			return;
		}
		// A section reporting anything but NoError is dropped without a log line.
		if (!"NoError".equals(errorNode.getTextContent())) {
			return;
		}

		Element list = (Element) getElementByTagName(infoElem,
				ConstantsBaseInfo.list);
		if (list == null) {
			UpdateLog
					.e("UpdateXMLParser parseAppInfo xml list is null "
							+ itemTag);
			return;
		}	
		// get the item elements
		NodeList itemList = list.getElementsByTagName(itemTag);
		// Items at any depth under the first list element are counted, and none found means
		// nothing is added.
		if (itemList == null || itemList.getLength() <= 0) {
			UpdateLog
					.e("itemList is null:" + itemTag);
			return;
		}
		// 解析当前的应用
		for (int i = 0; i < itemList.getLength(); i++) {
			SystemAppXmlInfo systemAppXmlInfo = getSystemAppXmlInfo(
					itemList.item(i), itemTag);
			if (systemAppXmlInfo == null) {
				continue;
			}

			// 解析的过程中判断是否需要重启
			if ("1".equals(systemAppXmlInfo.getActionMethod())) {
				// needReboot is only ever raised here, so one collected item with ActionMethod 1
				// keeps it true for the whole result.
				fotaRootXmlInfo.setNeedReboot(true);
			}
			// 放到列表中
			fotaRootXmlInfo.addSystemAppXmlInfoList(systemAppXmlInfo);
		}
	}

	/**
	 * Builds one entry from an item element under the same child rules as parseFota: direct
	 * children only, unknown tags ignored, last duplicate wins. Null input yields null, which the
	 * caller skips.
	 */
	private SystemAppXmlInfo getSystemAppXmlInfo(Node node, String itemTag) {
		if (node == null
				|| (!(node instanceof Element))) {
			UpdateLog
					.e("getSystemAppXmlInfo node is null or not Element:");
			return null;
		}

		SystemAppXmlInfo systemAppXmlInfo = new SystemAppXmlInfo();
		// 操作类型
		systemAppXmlInfo.setOperType(itemTag);
		for (Node child = node.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (!(child instanceof Element)) {
				continue;
			}

			String name = child.getNodeName();
			String value = child.getTextContent();
			UpdateLog.d(name + " ===getSystemAppXmlInfo=== " + value);
			if (ConstantsBaseInfo.Id.equals(name)) {
				systemAppXmlInfo.setId(value);
			} else if (ConstantsBaseInfo.Name.equals(name)) {
				systemAppXmlInfo.setName(value);
			} else if (ConstantsBaseInfo.PackageName.equals(name)) {
				systemAppXmlInfo.setPackageName(value);
			} else if (ConstantsBaseInfo.VersionCode.equals(name)) {
				systemAppXmlInfo
						.setVersionCode(TypeChange.getStrToInt(value));
			} else if (ConstantsBaseInfo.Version.equals(name)) {
				systemAppXmlInfo.setVersion(value);
			} else if (ConstantsBaseInfo.Size.equals(name)) {
				systemAppXmlInfo.setSize(value);
			} else if (ConstantsBaseInfo.TimeStamp.equals(name)) {
				systemAppXmlInfo.setTimeStamp(TypeChange.getStrToLong(value));
			} else if (ConstantsBaseInfo.AliyunOSVersionDepend.equals(name)) {
				systemAppXmlInfo.setAliyunOSVersionDepend(value);
			} else if (ConstantsBaseInfo.ActionUser.equals(name)) {
				systemAppXmlInfo.setActionUser(value);
			} else if (ConstantsBaseInfo.ActionMethod.equals(name)) {
				systemAppXmlInfo.setActionMethod(value);
			} else if (ConstantsBaseInfo.UpdateInfoUrl.equals(name)) {
				systemAppXmlInfo.setUpdateInfoUrl(value);
			} else if (ConstantsBaseInfo.UpdateInfoText.equals(name)) {
				systemAppXmlInfo.setUpdateInfoText(value);
			} else if (ConstantsBaseInfo.DownloadUrl.equals(name)) {
				systemAppXmlInfo.setDownloadUrl(value);
			} else if (ConstantsBaseInfo.OssDownloadUrl.equals(name)) {
				systemAppXmlInfo.setOssDownloadUrl(value);
			} else if (ConstantsBaseInfo.AllowUninstall.equals(name)) {
				systemAppXmlInfo
						.setAllowUninstall(TypeChange.getStrToInt(value));
			}
		}
		return systemAppXmlInfo;
	}

	// 直接获取根据标签的第一个结点
	private Node getElementByTagName(Element ele, String tagName) {
		// getElementsByTagName searches every descendant in document order, not just direct
		// children, and item(0) is null when nothing matches, so callers get the first match at
		// any depth or null.
		NodeList nodeList = ele.getElementsByTagName(tagName);
		if (nodeList != null) {
			return nodeList.item(0);
		}
		return null;
	}
}
