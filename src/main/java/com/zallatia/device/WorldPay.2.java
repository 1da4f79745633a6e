package com.zallatia.device;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class WorldPay implements OnReceiverListener {
	String strUrl = "";
	int recordIdx = -1;
	String strId = null;
	
	private String retrieveXMLRecord(String strID, String storedTransactionKey, boolean bDeleteRecord) {
		try {
		    BufferedReader reader;
		    String line[] = new String[10];
		    int index,i, stringStart;
		    boolean bFound = false;
		    boolean isEncrypted = false;
		    String externalStoragePath = Environment.getExternalStorageDirectory().toString();
			String filePath = externalStoragePath + File.separator + "wp_records.txt";
		    File file = new File(filePath);
		    
			reader  = new BufferedReader(new FileReader(file));
		    strId = null;
		    strUrl = null;
		    recordIdx = 0;
		    String memo = null;
		    int filepos = 0;
		    // each record in the records file spans 10 lines
		    try {
	        while((line[filepos%10] = reader.readLine()) != null) {
	        	filepos++;
	        	if((line[filepos%10] = reader.readLine()) != null) {
	        		if(line[filepos%10].startsWith("\"id\"")) {
	        			index = line[filepos%10].indexOf(',') - 1;
	        			stringStart = 7;
	        			strId = line[filepos%10].substring(stringStart, index);
	        		}
	        	
	        		filepos++;
	            	if((line[filepos%10] = reader.readLine()) != null) {
	            		filepos++;
	            		if((line[filepos%10] = reader.readLine()) != null) {
	            			filepos++;
		            		if((line[filepos%10] = reader.readLine()) != null) {
		            			filepos++;
			            		if((line[filepos%10] = reader.readLine()) != null) {
			            			filepos++;
				            		if((line[filepos%10] = reader.readLine()) != null) {
				            			filepos++;
			    	            		if((line[filepos%10] = reader.readLine()) != null) {
					    	            	if(line[filepos%10].startsWith("\"encrypted\"")) {
					    	            		index = line[filepos%10].indexOf(',') - 1;
					    	        			stringStart = 14;
					    	        			String encString = line[filepos%10].substring(stringStart, index);
					    	        			if(encString.equals("true")) {
					    	        				isEncrypted = true;
					    	        			}
					    	        			else {
					    	        				isEncrypted = false;
					    	        			}
					    	            	}
					    	            	filepos++;
					    	            	if((line[filepos%10] = reader.readLine()) != null) {
					    	            		if(line[filepos%10].startsWith("\"url\"")) {
					    	            			index = line[filepos%10].indexOf(',') - 1;
					    	            			if(index == 8) {
					    	            				strUrl = "";
					    	            			}
					    	            			else {
					    	            				stringStart = 8;
					    	            				strUrl = line[filepos%10].substring(stringStart, index);
					    	            			}
					    	            		}
					    	            		filepos++;
					    	            		if((line[filepos%10] = reader.readLine()) != null) {
					    	            			if(line[filepos%10].startsWith("\"memo\"")) {
					    	            				index = line[filepos%10].indexOf(',') - 1;
					    	            				if(index == 9) {
					    	            					memo = "";
					    	            				}
					    	            				else {
					    	            					memo = line[filepos%10].substring(9, index);
					    	            				}
					    	            			}
					    	            			filepos++;
			    		            				if((strId.equals(strID)) || (memo.equals(strID))) {
			    		            		        	bFound = true;
			    		            					break;
			    		            				}
			    		            				else {
			    		              					recordIdx++;
			    		              				}
			    		            			}
			    		            		}
			            				}
			            			}
			            		}
			            	}
			            }
	            	}
	        	}
	        }
	        
		    } finally {
	        reader.close();
		    }
		    
	        if(bFound) {
	        	if(bDeleteRecord && isEncrypted && ((storedTransactionKey == null) || (storedTransactionKey.length() <= 0))) {
	        		return null;
	        	}
				String filePath2 = externalStoragePath + File.separator + strId + ".txt";
				File file2 = new File(filePath2);
				if(!isInsideDirectory(new File(externalStoragePath), file2)) {
					return null;
				}
		        Scanner scanner = new Scanner(file2);
		        scanner.useDelimiter("\\Z");
		        String xmlData = scanner.next();
		        
		        scanner.close();
		        
		        if(isEncrypted) {
		        	if((storedTransactionKey != null) && (storedTransactionKey.length() > 0)) {
						xmlData = processXML(xmlData, storedTransactionKey);
						if(!xmlData.contains("<CreditCardSale xmlns=")) {
							return null;
						}
		        	}
		        	else {
		        		return null;	// trying to read encrypted data and no key
		        	}
		        }
		        
		        if(bDeleteRecord) {
		        	file2.delete();
		        	
		    	    String filePathRecords = externalStoragePath + File.separator + "wp_records.txt";
		    	    File fileRecords = new File(filePathRecords);
		    	    
		    	    reader = new BufferedReader(new FileReader(fileRecords));
		    	    String filePathRecordsNew = externalStoragePath + File.separator + "wp_records_new.txt";
	        	    File fileRecordsNew = new File(filePathRecordsNew);
	        	    FileWriter fw = new FileWriter(fileRecordsNew, false);
	        	    // copy every record except the matched one
		    	    for(i=0; (line[0] = reader.readLine()) != null; i++) {
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    	if((line[0] = reader.readLine()) == null) {
		    	    		break;
		    	    	}
		    	    	if(i != recordIdx) {
		    	    		fw.append(line[0] + "\n");
		    	    	}
		    	    }
		    	    
		    	    reader.close();
		    	    fw.flush();
		    	    fw.close();
		    	    
		    	    fileRecordsNew.renameTo(fileRecords);
		    	    return null;
		        }
			    return xmlData;
	        }
		    
	        recordIdx = -1;	// no matching record
	        
        	return null;
        }
		catch(IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if(!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	private boolean storeXMLRecord(WorldPayData processData, String xmlData) {
		if((xmlData != null)  && (xmlData.length() > 0)) {
			if(processData.storeTransaction) {
				return writeFiles(processData, xmlData);
			}
			else if(processData.storeOnHostNetworkError) {
				try {
					String urlString = processData.isTest ? "https://certtransaction.elementexpress.com" : "https://transaction.elementexpress.com";
			        URL url =new URL(urlString);
			        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			        try {
			        conn.setRequestProperty("User-Agent", "IDTech Android SDK");
			        conn.setRequestProperty("Connection", "close");
			        conn.setConnectTimeout(10000);
			        conn.connect();
			        if (conn.getResponseCode()!=200) {
			        	return writeFiles(processData, xmlData);
			        }
			        } finally {
			        	conn.disconnect();
			        }
			    }
				catch (MalformedURLException e) {
					e.printStackTrace();
				} 
				catch (IOException e) {
					e.printStackTrace();
					return writeFiles(processData, xmlData);
				}
			}
		}  
		
		return false;
	}
}
