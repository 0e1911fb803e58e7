/*
 * Reads a plist-style XML configuration, either directly or through a decryption fallback, and
 * turns it into effect, material, blend-pass and dark-corner parameter objects. openPlist prepares
 * a shared DocumentBuilder and leaves the parsed tree in the static xmlDocument. Each public entry
 * point then walks the root's children, converts every dict element into an MtDict of key/value
 * pairs via parseDict and parseArray, and maps the keys it knows onto the param setters. Text
 * values are split on commas by getKeyValues and converted by parseIntArray or parseFloatArray.
 * xmlDocument, xmlBuilder and dirHead are static and every call overwrites them, so one parse has
 * to finish before the next starts.
 */
package com.renvozo.realtime.parse;

import com.renvozo.core.NativeLibrary;
import com.renvozo.realtime.param.DarkCornerMaterialParam;
import com.renvozo.realtime.param.OnlineDictParam;
import com.renvozo.realtime.param.OnlineEffectParam;
import com.renvozo.realtime.param.OnlineMaterialsParam;
import com.renvozo.realtime.util.MeituDebug;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OnlineEffectParser {
    public static final String TAG_ARRAY = "array";
    public static final String TAG_DICT = "dict";
    public static final String TAG_STRING = "string";
    public static final String TAG_INTEGER = "integer";

    /**
     * One plist entry. Its value holds a String for a scalar element, a StringBuilder of
     * comma-terminated texts for an array of scalars, or a List<MtDict> for an array of dicts or a
     * nested dict.
     */
    public static final class KeyValue {
        public String key;
        public Object value;
    }

    /**
     * Flattened view of one dict element. Keys and values arrive as sibling elements, so the key
     * is held in mKeyValue until the following value element completes it and it is appended to
     * keyValues.
     */
    public static final class MtDict {
        public static final String TAG_KEY = "key";
        public static final String TAG_ARRAY = "array";
        public final List<KeyValue> keyValues = new ArrayList<KeyValue>();
        public final List<MtDict> children = new ArrayList<MtDict>();
        /**
         * Pending entry created by newKeyValue. The setters and the appender record something only
         * while it is non-null, so a value element with no preceding key is dropped.
         */
        private KeyValue mKeyValue = null;

        public List<KeyValue> getKeyValues() {
            return keyValues;
        }

        /**
         * Replaces any pending entry, so an entry that never received a value is discarded without
         * being stored.
         */
        public void newKeyValue(String key) {
            mKeyValue = new KeyValue();
            mKeyValue.key = key;
        }

        /**
         * Completes the pending entry with a scalar text and appends it; mKeyValue is kept rather
         * than cleared.
         */
        public void setKeyValue(String value) {
            if (null != mKeyValue) {
                mKeyValue.value = value;
                keyValues.add(mKeyValue);
            }
        }

        /**
         * Accumulates array element texts, each followed by a comma: "1" then "2" gives "1,2,",
         * and getKeyValues later trims the trailing comma. Null texts are skipped.
         */
        public void appendKeyValues(String value){
            if(null != mKeyValue && null != value){
                if(null == mKeyValue.value){
                    StringBuilder strBuilder = new StringBuilder(value+",");
                    mKeyValue.value = strBuilder;
                }else{
                    ((StringBuilder)mKeyValue.value).append(value+",");
                }
            }
        }

        /**
         * Appends the accumulated entry and clears mKeyValue. As a result, the setKeyValue(List)
         * call that parseDict makes right after parseArray finds no pending entry and does not
         * store the scalar array a second time as an empty list.
         */
        public void submitKeyValues(){
            if(null != mKeyValue && null != mKeyValue.value){
                keyValues.add(mKeyValue);
                mKeyValue = null;
            }
        }

        /**
         * Stores a list of child dicts, possibly empty, as the pending entry's value.
         */
        public void setKeyValue(List<MtDict> value) {
            if (null != mKeyValue) {
                mKeyValue.value = value;
                keyValues.add(mKeyValue);
            }
        }
    }

    private static final String END_LINE = "\r";
    /**
     * Tree from the last successful parse; the entry points read it right after openPlist returns.
     */
    private static Document xmlDocument = null;
    /**
     * Built on first use and reused by all later calls.
     */
    private static DocumentBuilder xmlBuilder = null;
    /**
     * Either "" or the config directory plus "/". Each entry point sets it before conversion, and
     * it is prefixed to image paths.
     */
    private static String dirHead = null;

    // Returns true when the stream could not be parsed as plain XML and needs decrypting
    private static boolean detectCrypt(InputStream ins) {
        boolean isCrypt = true;
        try {
            if (null != ins) {

                // A successful parse leaves the stream open for the caller and stores the tree in
                // xmlDocument. A SAX or I/O failure falls through with isCrypt still true.
                xmlDocument = xmlBuilder.parse(ins);
                isCrypt = false;
            }
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed only on failure, because the decryption path replaces it. A
                // null stream also reports true.
                if (ins != null && isCrypt) {
                    ins.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isCrypt;
    }

    /**
     * Returns the stream that produced xmlDocument, or null when neither plain parsing nor the
     * decrypted text could be parsed. The caller owns the returned stream and must close it.
     */
    private static InputStream openPlist(InputStream ins,String Fileparam) throws ParserConfigurationException {
        if (null == xmlBuilder) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Turns off external entity and external DTD loading. If one of these features is
                // unsupported, the exception is swallowed, the remaining calls in this block are
                // skipped, and the builder is still created.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                // the parser does not support these features
            }
            xmlBuilder = factory.newDocumentBuilder();
            factory.setIgnoringComments(true);
            factory.setIgnoringElementContentWhitespace(true);
            factory.setValidating(false);
        }
        // When plain parsing failed, the original stream is already closed here, and only a
        // non-empty decrypted string replaces it.
        if(detectCrypt(ins)){
            try {
                // The text is whatever NativeLibrary.loadCryptString returns for Fileparam. It is
                // encoded as UTF-8 bytes so the builder can parse it from memory.
                String decryptData = NativeLibrary.loadCryptString(Fileparam);
                if (decryptData != null && decryptData.length() > 0){
                    byte[] temp = decryptData.getBytes("UTF-8");
                    ins = new ByteArrayInputStream(temp);
                }
                // Null here only when the caller passed null and no decrypted text was available.
                if (null == ins) {
                    return ins;
                }
                try {
                    // If decryption produced nothing, ins is still the original stream that
                    // detectCrypt closed. Any IOException from this parse is caught below, and the
                    // method returns null.
                    xmlDocument = xmlBuilder.parse(ins);
                } catch (SAXException e1) {
                    e1.printStackTrace();
                    ins.close();
                    ins = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                ins = null;
            }
        }
        return ins;
    }

    /**
     * Builds one OnlineEffectParam per top-level dict, whether the root holds the dicts directly
     * or inside an array; parseArray flattens nested arrays. Returns null only when no document
     * could be opened, and otherwise a list that may be empty. The stream is closed in the finally
     * block either way.
     */
    public static ArrayList<OnlineEffectParam> Parser(InputStream ins, String Fileparam,
                                                      String ConfigDir) throws ParserConfigurationException {
        ins = openPlist(ins,Fileparam);
        if (null == ins || null == xmlDocument) {
            return null;
        }
        // Reset on every call because the field is static and would otherwise keep the previous
        // call's directory.
        dirHead = "";
        if(!isTextEmpty(ConfigDir)){
            dirHead = ConfigDir + "/";
        }
        ArrayList<OnlineEffectParam> olEffectParams=new ArrayList<OnlineEffectParam>();
        try {
            xmlDocument.normalize();
            Element rootElement = xmlDocument.getDocumentElement();
            NodeList childNodes = rootElement.getChildNodes();
            if (null != childNodes) {
                int CHILD_NODE_SIZE = childNodes.getLength();
                for (int i = 0; i < CHILD_NODE_SIZE; ++i) {
                    Node node = childNodes.item(i);
                    String nodeName = node.getNodeName();
                    short nodeType = node.getNodeType();
                    if (nodeType == Node.ELEMENT_NODE) {
                        // Root children that are not array or dict elements, such as whitespace
                        // text, are ignored.
                        if (nodeName.equals(TAG_ARRAY)) {
                            List<MtDict> dicts = parseArray(node,null,false);
                            if (null != dicts && dicts.size() > 0) {
                                for (MtDict dict : dicts) {
                                    if (null != dict) {
                                        // Null dicts come from dict elements with no child nodes
                                        // at all and are skipped here.
                                        olEffectParams.add(parseAllCameraEffectConfig(dict));
                                    }
                                }
                            }
                        } else if (nodeName.equals(TAG_DICT)) {
                            MtDict dict = parseDict(node);
                            if (null != dict) {
                                OnlineEffectParam effect = parseAllCameraEffectConfig(dict);
                                olEffectParams.add(effect);
                            }
                        }
                    }
                }
            }
        }finally {
            try {
                // Runs even when conversion throws, so the caller must not reuse the stream after
                // this call.
                ins.close();
            }catch (IOException ee){
                ee.printStackTrace();
            }
        }
        // Only logs the outcome; an empty list is still returned.
        if(olEffectParams!=null && olEffectParams.size()>0){
            MeituDebug.d("lier","Parse from "+Fileparam+" result effect length ="+olEffectParams.size());
        }else{
            MeituDebug.e("lier","failed parse from "+Fileparam);
        }

        return olEffectParams;
    }

    /**
     * Same walk as Parser, but it yields materials without the default dark-corner entry. A root
     * array replaces resultArray with parseOnlineMaterialArray's result, which is null for an
     * empty array. A root dict is appended as one material.
     */
    public static ArrayList<OnlineMaterialsParam> parseOnlineFilterConfigArray(InputStream ins, String Fileparam,
                                                                               String ConfigDir) throws ParserConfigurationException {
        ins = openPlist(ins,Fileparam);
        if (null == ins || null == xmlDocument) {
            return null;
        }

        dirHead = "";
        if(!isTextEmpty(ConfigDir)){
            dirHead = ConfigDir + "/";
        }

        OnlineMaterialsParam resultFilter=null;
        ArrayList<OnlineMaterialsParam> resultArray = new ArrayList<OnlineMaterialsParam>();
        try {
            xmlDocument.normalize();
            Element rootElement = xmlDocument.getDocumentElement();
            NodeList childNodes = rootElement.getChildNodes();
            if (null != childNodes) {
                int CHILD_NODE_SIZE = childNodes.getLength();
                for (int i = 0; i < CHILD_NODE_SIZE; ++i) {
                    Node node = childNodes.item(i);
                    String nodeName = node.getNodeName();
                    short nodeType = node.getNodeType();
                    if (nodeType == Node.ELEMENT_NODE) {
                        if (nodeName.equals(TAG_ARRAY)) {
                            List<MtDict> dicts = parseArray(node,null,false);
                            resultArray = parseOnlineMaterialArray(dicts,false);
                        } else if (nodeName.equals(TAG_DICT)) {
                            MtDict dict = parseDict(node);
                            if (null != dict) {
                                resultFilter = parseOnlineMaterial(dict,false);
                                resultArray.add(resultFilter);
                            }
                        }
                    }
                }
            }
        }finally {
            try {
                ins.close();
            }catch (IOException ee){
                ee.printStackTrace();
            }
        }
        return resultArray;
    }

    /**
     * Returns the first material of the list, for example the first of three dicts in a root
     * array, or null when parsing failed or produced nothing.
     */
    public static OnlineMaterialsParam parseOnlineFilterConfig(InputStream ins, String Fileparam,
                                                               String ConfigDir) throws ParserConfigurationException {
        ArrayList<OnlineMaterialsParam> resultArray = parseOnlineFilterConfigArray(ins,Fileparam,ConfigDir);
        if(resultArray!=null && resultArray.size()>0) {
            return resultArray.get(0);
        }else{
            return null;
        }
    }

    /**
     * Collects the dict children of an array node and descends into nested arrays, flattening
     * their dicts into one list. When ref is given and a scalar element (string, integer and so
     * on) is met, the whole array is instead treated as the value list of ref's pending key.
     */
    private  static final List<MtDict> parseArray(Node parentNode,MtDict ref,boolean isSame){
        List<MtDict> dicts = new ArrayList<MtDict>();
        if (null == parentNode) {
            return dicts;
        }
        short nodeType = parentNode.getNodeType();
        if (nodeType == Node.ELEMENT_NODE) {
            String nodeName = null;
            NodeList childNodes = parentNode.getChildNodes();
            int childSize = childNodes.getLength();

            for (int i = 0; i < childSize; ++i) {
                Node childNode = childNodes.item(i);
                nodeType = childNode.getNodeType();
                if(nodeType == Node.ELEMENT_NODE) {
                    nodeName = childNode.getNodeName();
                    if (nodeName.equals(TAG_DICT)) {
                        // parseDict returns null for a dict element with no child nodes, and that
                        // null is kept in the list.
                        dicts.add(parseDict(childNode));
                    }else if (nodeName.equals(TAG_ARRAY)){
                        // Nested arrays get no ref, so scalar elements inside them are ignored.
                        List<MtDict> childDicts = parseArray(childNode,null,true);
                        for(MtDict d : childDicts){
                            dicts.add(d);
                        }
                    }else if(null != ref && childSize > 0){
                        // plain value array: collect all element texts into the pending key
                        for(int j=0;j<childSize;j++){
                            childNode = childNodes.item(j);
                            if(childNode.getNodeType() == Node.ELEMENT_NODE){
                                ref.appendKeyValues(childNode.getTextContent());
                            }
                        }
                        // Finishes the pending key. For
                        // <array><string>a</string><string>b</string></array> the key gets "a,b,"
                        // and dicts stays empty.
                        ref.submitKeyValues();
                        // The inner loop restarts at the first child and consumes every element
                        // sibling's text, dicts included. Continuing the outer loop would
                        // therefore only repeat work.
                        break;
                    }
                }
            }
        }
        return dicts;
    }

    /**
     * Maps an effect dict onto OnlineEffectParam. Unknown keys are ignored, and for a repeated key
     * the later one wins. keyValues is a final, non-null list, so this never returns null.
     */
    private static final OnlineEffectParam parseAllCameraEffectConfig(MtDict dict) {

        List<KeyValue> keyValues = dict.getKeyValues();
        if (null != keyValues) {

            String[] values;
            OnlineEffectParam resultEffect = new OnlineEffectParam();
            resultEffect.setDirHead(dirHead);

            for (KeyValue kv : keyValues) {

                if (kv.key.equals("categoryid")) {
                    // Only the first number is used, truncated toward zero: "3.9" sets category 3.
                    int[] categoryid = parseIntArray(kv);
                    if (null != categoryid && categoryid.length > 0) {
                        resultEffect.setCategoryid(categoryid[0]);
                    }

                }else if(kv.key.equals("thumbImage")){
                    values = getKeyValues(kv);
                    if(values!=null&&values.length>0){
                        // With ConfigDir "cfg", the value "a.png" becomes "cfg/a.png". With no
                        // ConfigDir it stays "a.png".
                        resultEffect.setThumbImage(dirHead + values[0]);
                    }

                }else if(kv.key.equals("color")){
                    values = getKeyValues(kv);
                    if(values!=null&&values.length>0){
                        resultEffect.setColor(values[0]);
                    }

                }else if(kv.key.equals("name")){
                    HashMap<String, String> namearray = parseNameArray(kv);
                    if(null != namearray){
                        resultEffect.setName(namearray);
                    }
                }else if(kv.key.equals("materials")){

                    // Requires materials to be an array of dicts. Passing true gives each material
                    // the default dark-corner setup when it has no darkDict of its own.
                    ArrayList<OnlineMaterialsParam> materials = parseOnlineMaterialArray((List<MtDict>) kv.value,true);
                    if(null != materials){
                        resultEffect.setMaterials(materials);
                    }
                }
            }
            return resultEffect;
        }
        return null;
    }

    /**
     * Converts each dict in order, and a null dict yields a null entry. Returns null rather than
     * an empty list for a null or empty input.
     */
    private static ArrayList<OnlineMaterialsParam> parseOnlineMaterialArray(List<MtDict> list,boolean addDefaultDarkConfig) {

        if (null == list || list.size() == 0) {
            return null;
        }

        ArrayList<OnlineMaterialsParam> materials = new ArrayList<OnlineMaterialsParam>();
        OnlineMaterialsParam material = null;
        for (MtDict dt : list) {
            material = parseOnlineMaterial(dt,addDefaultDarkConfig);
            materials.add(material);
        }

        return materials;
    }

    /**
     * Unknown keys are ignored. A null dict yields null, which the list builders add as is.
     */
    private static OnlineMaterialsParam parseOnlineMaterial(MtDict dt,boolean addDefaultDarkConfig){

        if(null == dt){
            return null;
        }

        OnlineMaterialsParam material = new OnlineMaterialsParam();

        List<KeyValue> keyvalues = dt.keyValues;

        String[] values;
        for (KeyValue kv : keyvalues) {

            if(kv.key.equals("icon")){
                values = getKeyValues(kv);
                if(values!=null&&values.length>0){
                    // The icon path is made relative to the config directory in the same way as
                    // thumbImage.
                    material.setIcon(dirHead + values[0]);
                }

            }else if(kv.key.equals("clickCount")){
                values = getKeyValues(kv);
                if(values!=null&&values.length>0){
                    material.setClickCount(values[0]);
                }

            }else if(kv.key.equals("color")){
                values = getKeyValues(kv);
                if(values!=null&&values.length>0){
                    material.setColor(values[0]);
                }

            }else if(kv.key.equals("filterid")){
                int[] filterid = parseIntArray(kv);
                if(null != filterid && filterid.length > 0){
                    material.setFilterid(filterid[0]);
                }

            }else if(kv.key.equals("ID")){
                // "ID" and "filterid" set the same field, so whichever appears later in the dict
                // wins.
                int[] filterid = parseIntArray(kv);
                if(null != filterid && filterid.length > 0){
                    material.setFilterid(filterid[0]);
                }

            }else if(kv.key.equals("Version")) {
                int[] version = parseIntArray(kv);
                if (null != version && version.length > 0) {
                    material.setVersion(version[0]);
                }

            }else if(kv.key.equals("name")){
                HashMap<String, String> namearray = parseNameArray(kv);
                if(null != namearray){
                    material.setName(namearray);
                }

            }else if(kv.key.equals("onlineDict")){
                ArrayList<OnlineDictParam> dictarray = parseOnlineDictArray(kv);
                if(null != dictarray){
                    material.setOnlineDict(dictarray);
                }

            }else if(kv.key.equals("darkDict")){
                DarkCornerMaterialParam darkCornerParam = parseDarkDict(kv);
                if(null != darkCornerParam){
                    material.setmDarkCornerParam(darkCornerParam);
                }
            }
        }

        // The fallback applies only when addDefaultDarkConfig is true. It also applies when a
        // darkDict key was present but parseDarkDict returned null because the list held no dict.
        if(material.getmDarkCornerParam() == null && addDefaultDarkConfig){

            // 如果没有暗角配置，默认增加PS滤镜
            DarkCornerMaterialParam darkParam = new DarkCornerMaterialParam();
            darkParam.setDarkAfter(0);
            darkParam.setDarkBlendState(0);
            darkParam.setDarkAfterBlendState(0);
            darkParam.setDarkAfterBlendState(0);
            darkParam.setDarkBlendAlpha(1.00f);
            darkParam.setDarkBlendMaterials("style/A13.jpg");
            darkParam.setDarkBlendStyle("style/PSMultiple.png");
            material.setmDarkCornerParam(darkParam);
        }

        return material;
    }

    /**
     * Turns the onlineDict array into one OnlineDictParam per non-null dict. Returns an empty
     * list, not null, when the value is null or an empty list.
     */
    private static ArrayList<OnlineDictParam> parseOnlineDictArray(KeyValue kv){

        if(null == kv){
            return null;
        }

        List<MtDict> list = (List<MtDict>) kv.value;
        ArrayList<OnlineDictParam> DictArray = new ArrayList<OnlineDictParam>();
        if (null != list && list.size() > 0) {
            for (MtDict dt : list) {

                if(null == dt){
                    continue;
                }

                DictArray.add(parseOnlineDict(dt));
            }
        }

        return DictArray;
    }

    private static OnlineDictParam parseOnlineDict(MtDict dt){

        if(null == dt){
            return null;
        }

        OnlineDictParam dictParam = new OnlineDictParam();

        List<KeyValue> keyvalues = dt.keyValues;
        String[] values;
        // dirHead is handed over as is. The path keys below (VSPath, FSPath, MaskPath, filepath)
        // are stored without prefixing here.
        dictParam.setDirHead(dirHead);

        for (KeyValue kv : keyvalues) {

            if(kv.key.equals("VSPath")){
                values = getKeyValues(kv);
                if(values!=null&&values.length>0){
                    dictParam.setVSPath(values[0]);
                }

            }else if(kv.key.equals("FSPath")){
                values = getKeyValues(kv);
                if(values!=null&&values.length>0){
                    dictParam.setFSPath(values[0]);
                }

            }else if(kv.key.equals("Blendalpha")){
                float blendalpha[] = parseFloatArray(kv);
                if(null != blendalpha && blendalpha.length>0) {
                    dictParam.setBlendalpha(blendalpha[0]);
                }

            }else if(kv.key.equals("BlendStyle")){
                int blendstyle[] = parseIntArray(kv);
                if(null != blendstyle && blendstyle.length>0) {
                    dictParam.setBlendstyle(blendstyle[0]);
                }

            }else if(kv.key.equals("ScaleType")){

            	 // Each piece overwrites the previous one, so "a,b" leaves the scale type "b".
            	 values = getKeyValues(kv);
 		            if(values!=null&&values.length>0){
 		            	for(int i=0;i<values.length;i++){
 		            		dictParam.setScaleType(values[i]);
 		            	}
 		            }
 		            
            }else if(kv.key.equals("MaskPath")){
            	 values = getKeyValues(kv);
 		            if(values!=null&&values.length>0){
 		            	for(int i=0;i<values.length;i++){
 		            		// Every comma-separated path is added, in order.
 		            		dictParam.addMaskPath(values[i]);
 		            	}
 		            }
 		            
            }else if(kv.key.equals("DoAlongState")){
                int dcas[] = parseIntArray(kv);
                if(null != dcas && dcas.length>0) {
                    dictParam.setDoAlongState(dcas[0]);
                }

            } else if(kv.key.equals("RealTimeForceOpenBlur")){
                int realtimeOpenBlur[] = parseIntArray(kv);
                if(null != realtimeOpenBlur && realtimeOpenBlur.length>0) {
                    dictParam.setRealTimeForceOpenBlur(realtimeOpenBlur[0]);
                }
            }else if(kv.key.equals("AfterForceOpenBlur")){
                int afterOpenBlur[] = parseIntArray(kv);
                if(null != afterOpenBlur && afterOpenBlur.length>0) {
                    dictParam.setAfterForceOpenBlur(afterOpenBlur[0]);
                }
            }else if(kv.key.equals("ForceOpenBlur")){
                // ForceOpenBlur and RealTimeForceOpenBlur set the same field, so the later key in
                // the dict wins.
                int realtimeOpenBlur[] = parseIntArray(kv);
                if(null != realtimeOpenBlur && realtimeOpenBlur.length>0) {
                    dictParam.setRealTimeForceOpenBlur(realtimeOpenBlur[0]);
                }
            }else if(kv.key.equals("filepath")){
                values = getKeyValues(kv);
                if(values!=null&&values.length>0){
                    dictParam.setEffectFile(values[0]);
                }
            }
        }

        return dictParam;
    }

    /**
     * Uses the first non-null dict of the darkDict value. Yields null when the list is null, empty
     * or holds only nulls.
     */
    private static DarkCornerMaterialParam parseDarkDict(KeyValue kv){

        if(null == kv){
            return null;
        }

        List<MtDict> list = (List<MtDict>) kv.value;
        MtDict darkDict = null;
        if (null != list && list.size() > 0) {
            // use the first non-null dict
            for (MtDict dt : list) {
                if(null == dt){
                    continue;
                }
                darkDict = dt;
                break;
            }
        }

        return parseDarkDict(darkDict);
    }

    private static DarkCornerMaterialParam parseDarkDict(MtDict dt){

        if(null == dt){
            return null;
        }

        DarkCornerMaterialParam darkParam = new DarkCornerMaterialParam();

        List<KeyValue> keyvalues = dt.keyValues;
        String darkMaterial = null;

        for (KeyValue kv : keyvalues) {

            if(kv.key.equals("DarkBlendmaterials")){
            	String[] ds = getKeyValues(kv);
                if (null != ds && ds.length > 0) {
                	
                	// Removes both literal prefixes wherever they occur and roots the name under
                	// "style/": "1002/x.png" becomes "style/x.png".
                	darkMaterial = ds[0].replace("1001/","").replace("1002/","");
                	
                	darkParam.setDarkBlendMaterials("style/" + darkMaterial);
                }

            }else if(kv.key.equals("DarkBlendstyle")){
            	String[] ds = getKeyValues(kv);
                if (null != ds && ds.length > 0) {
                	darkMaterial = ds[0].replace("1001/","").replace("1002/","");
                    darkParam.setDarkBlendStyle("style/"+darkMaterial);
                }

            }else if(kv.key.equals("DarkBlendalpha")){
                // Only the first value is used: "0.75" gives 0.75f.
                float darkAlpha[] = parseFloatArray(kv);
                if(null != darkAlpha && darkAlpha.length > 0) {
                    darkParam.setDarkBlendAlpha(darkAlpha[0]);
                }

            }else if(kv.key.equals("DarkRealTimeBlendState")){
                int darkRealtimeBlendState[] = parseIntArray(kv);
                if(null != darkRealtimeBlendState && darkRealtimeBlendState.length > 0) {
                    darkParam.setDarkRealTimeBlendState(darkRealtimeBlendState[0]);
                }

            }else if(kv.key.equals("DarkAfterBlendState")){
                int darkAfterBlendState[] = parseIntArray(kv);
                if(null != darkAfterBlendState && darkAfterBlendState.length > 0) {
                    darkParam.setDarkAfterBlendState(darkAfterBlendState[0]);
                }

            }else if(kv.key.equals("DarkBlendstate")){
                int darkBlendState[] = parseIntArray(kv);
                if(null != darkBlendState && darkBlendState.length > 0) {
                    darkParam.setDarkBlendState(darkBlendState[0]);
                }

            }else if(kv.key.equals("DarkAfter")){
                int darkAfter[] = parseIntArray(kv);
                if(null != darkAfter && darkAfter.length > 0) {
                    darkParam.setDarkAfter(darkAfter[0]);
                }
            }
        }

        return darkParam;
    }

    /**
     * Keeps the map from the last dict in the list that has at least one entry; maps from earlier
     * dicts are discarded. Returns null when the list is null or empty, or when no dict yields
     * entries.
     */
    private static HashMap<String, String> parseNameArray(KeyValue kv){

        if(null == kv){
            return null;
        }

        List<MtDict> list = (List<MtDict>) kv.value;
        HashMap<String, String> names = null;

        if (null != list) {
            for (MtDict dt : list) {

                HashMap<String, String> dictNames = parseNAME(dt);
                if(dictNames!=null && dictNames.size()>0){
                    names = parseNAME(dt);
                }
            }
        }
        return names;
    }

    /**
     * Maps each key in one dict to the first comma-separated piece of its value, so "a,b" stores
     * "a". Keys whose values are lists of dicts produce no entry.
     */
    private static HashMap<String, String> parseNAME(MtDict dt){

        if(null == dt){
            return null;
        }

        List<KeyValue> keyvalues = dt.keyValues;
        HashMap<String, String> names = new HashMap<String, String>();

        for (KeyValue kv : keyvalues) {

            String[] str = getKeyValues(kv);
            if(str!=null&&str.length>0){
                names.put(kv.key,str[0]);
            }
        }
        return names;
    }

    private static int[] parseIntArray(KeyValue kv){
        String[] strArray = getKeyValues(kv);
        return parseIntArray(strArray);
    }

    /**
     * Removes spaces and drops empty pieces, then parses each piece as a float and truncates it
     * toward zero: {" 2.7", "", "-1.5"} gives [2, -1]. A piece that fails to parse leaves 0 in its
     * slot. Returns null when no pieces remain.
     */
    private static int[] parseIntArray(String[] strArray){

        if (null != strArray) {

            int[] resultValue = null;
            ArrayList<String> validateArray = new ArrayList<String>();
            for(String str : strArray){
                str = str.replace(" ","");
                if(str.length() == 0 || str.equals("")){
                    continue;
                }
                validateArray.add(str);
            }

            if(null != validateArray && validateArray.size() > 0){

                resultValue = new int[validateArray.size()];
                String str = null;
                for(int i=0; i<validateArray.size(); i++){
                    str = validateArray.get(i);
                    try{
                        // Parsing through Float also accepts forms such as "1e2", which becomes
                        // 100.
                        resultValue[i] = (int)Float.parseFloat(str);
                    }catch (Exception e){
                    }
                }
                return resultValue;
            }
        }
        return null;
    }

    private static float[] parseFloatArray(KeyValue kv){
        String[] strArray = getKeyValues(kv);
        return parseFloatArray(strArray);
    }

    /**
     * Same filtering as parseIntArray, but keeps the fraction. A piece that fails to parse leaves
     * 0.0f, and the method returns null when nothing remains.
     */
    private static float[] parseFloatArray(String[] strArray){

        if (null != strArray) {
            float[] resultValue = null;
            ArrayList<String> validateArray = new ArrayList<String>();
            for(String str : strArray){
                str = str.replace(" ","");
                if(str.length() == 0 || str.equals("")){
                    continue;
                }
                validateArray.add(str);
            }
            if(null != validateArray && validateArray.size() > 0){

                resultValue = new float[validateArray.size()];
                String str = null;
                for(int i=0; i<validateArray.size(); i++){
                    str = validateArray.get(i);
                    try{
                        resultValue[i] = Float.parseFloat(str);
                    }catch (Exception e){
                    }
                }
                return resultValue;
            }
        }
        return null;
    }

    private static String[] getArrayValues(KeyValue kv){

        if(null == kv){
            return null;
        }
        String text = (String) kv.value;
        text = text.replace("\n","");
        String[] sub = text.split(";");
        return sub;

    }

    private static String[] getKeyValues(String value){
        String[] values = null;
        if(value!=null){
            value = value.replace(";","");
            value = value.replace("{","");
            value = value.replace("}","");
            values = value.split(",");
        }
        return values;
    }

    /**
     * Splits an entry's value into comma-separated pieces after removing ';', '{' and '}'. For a
     * StringBuilder, "1,2," gives ["1","2"]; a String such as "{0.5, 1};" gives ["0.5"," 1"],
     * whose spaces the number parsers strip. List values and empty builders give null, and split
     * drops trailing empty pieces.
     */
    private static String[] getKeyValues(KeyValue kv){

        if(null == kv){
            return null;
        }
        String[] values = null;
        if(kv.value instanceof StringBuilder){
            StringBuilder builder = (StringBuilder) kv.value;
            int length = builder.length();
            if(length>0){
                int lastIndex = builder.lastIndexOf(",");
                // Only a comma in the final position is deleted. The edit is made in place, so a
                // later call sees the trimmed text.
                if(lastIndex>0&&lastIndex == length -1){
                    builder.deleteCharAt(lastIndex);
                }
                String valueList = builder.toString();
                valueList = valueList.replace(";","");
                valueList = valueList.replace("{","");
                valueList = valueList.replace("}","");
                values = valueList.split(",");
            }
        }else if(kv.value instanceof String){
            String text = (String) kv.value;
            if(text!=null){
                text = text.replace(";","");
                text = text.replace("{","");
                text = text.replace("}","");
                values = text.split(",");
            }
        }
        return values;
    }

    /**
     * Walks a dict element's children in document order. A key element opens an entry and the next
     * scalar element closes it with its text. An array becomes a list of dicts or a scalar value
     * list, and a nested dict is wrapped in a one-element list. Returns null only when the element
     * has no child nodes at all, so whitespace-only content gives an empty MtDict.
     */
    private static final MtDict parseDict(Node parentNode) {

        NodeList children = parentNode.getChildNodes();
        int childSize = children.getLength();
        if(childSize==0){
            return null;
        }
        if (childSize > 0) {
            MtDict dict = new MtDict();
            for (int i = 0; i < childSize; ++i) {
                Node childNode = children.item(i);
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    String childNodeName = childNode.getNodeName();
                    String childNodeValue = childNode.getTextContent();
                    if (childNodeName.equals(MtDict.TAG_ARRAY)) {
                        // For a scalar array, parseArray has already stored the values under the
                        // pending key and cleared it, so this call stores nothing. For a dict
                        // array, it stores the list.
                        List<MtDict> childNodes = parseArray(childNode,dict,true);
                        dict.setKeyValue(childNodes);
                    } else {

                        if (childNodeName.equals(MtDict.TAG_KEY)) {
                            dict.newKeyValue(childNodeValue);
                        } else if (childNodeName.equals(TAG_DICT)) {
                            // Wrapping the nested dict in a list lets parseDarkDict and
                            // parseNameArray cast every nested value to List<MtDict>. An empty
                            // nested dict is dropped and leaves the key pending.
                            MtDict _dict = parseDict(childNode);
                            if( null != _dict){
                                List<MtDict> childNodes = new ArrayList<MtDict>();
                                childNodes.add(_dict);
                                dict.setKeyValue(childNodes);
                            }
                        } else {
                            // Any other element, such as string, integer or real, completes the
                            // key with its full text content.
                            dict.setKeyValue(childNodeValue);
                        }
                    }
                }
            }
            return dict;
        }
        return null;
    }


    /**
     * True for null or a zero-length string.
     */
    private static boolean isTextEmpty(String str) {
        if (null == str || str.length() == 0 || str.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the stream with the platform default charset and joins the lines with their
     * terminators removed, so "a\nb" gives "ab". The stream is left open for the caller to close.
     */
    public static String inputStream2String(InputStream is) throws IOException{
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuffer buffer = new StringBuffer();
        String line = null;
        while((line = in.readLine()) != null){
            buffer.append(line);
        }
        return buffer.toString();
    }

}
