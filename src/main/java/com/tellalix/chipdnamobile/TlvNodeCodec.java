/*
 * Converts between TlvNode trees and BER-TLV bytes. Encoding first runs computeLength over the
 * tree, which stores each node's content length in its level and its header size in position.
 * writeNode then writes tag, length and either the node's data or its children, in order. Decoding
 * walks the bytes with parseNodes, treating a node as constructed when bit 0x20 of its first tag
 * byte is set and recursing into its value. dumpNode prints the tree as indented hex and can mask
 * chosen tags.
 */
package com.tellalix.chipdnamobile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper class for parsing and writing ICC/ASN-X like data
 * in the type, length, value format.
 */
class TlvNodeCodec
{
	public static byte[] encode(TlvNode nodes)
	{
		// computeLength must run before writeNode, which writes each node's length from getLevel;
		// without it, stale or zero lengths would be written.
		computeLength(nodes);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(500);
		DataOutputStream dos = new DataOutputStream(bos);
		try
		{
			writeNode(nodes, dos);
			dos.flush();
		} catch (IOException e1)
		{
			return new byte[]
			{ 0x00, 0x00 };

		}

		return bos.toByteArray();
	}

	private static void writeNode(TlvNode node, DataOutputStream dos) throws IOException
	{
		// A node with null data is written as its children in list order; otherwise its data is
		// written and any children are ignored.
		writeTag(dos, node.getTagNumber());
		writeLength(dos, node.getLevel());
		if (node.getData() == null)
		{
			for (TlvNode child : node.getChildren())
			{
				writeNode(child, dos);
			}
		} else
		{
			dos.write(node.getData(), 0, node.getData().length);
		}
	}

	private static int computeLength(TlvNode node)
	{
		if (node == null)
		{
			return 0;
		}
		int length = 0;
		if (node.getData() == null)
		{
			for (TlvNode child : node.getChildren())
			{
				length = length + computeLength(child);
			}
		} else
		{
			length = node.getData().length;
		}
		// Number of bytes up to and including the highest non-zero byte of the tag
		int tagLength = 0;
		// Finds the tag's byte count from the top down: for 0x9F21, i = 4 and 3 give zero bytes
		// and i = 2 gives 0x9F, so tagLength is 2. At i = 0 the shift of -8 wraps to 24 in Java,
		// so a tag of 0 ends with tagLength 0, matching writeTag writing no tag bytes.
		for (int i = 4; i >= 0; i--)
		{
			byte b = (byte) ((node.getTagNumber() >> (8 * (i - 1))) & 0xFF);

			if (b != 0)
			{
				tagLength = i;
				break;
			}
		}
		int lengthBytes = 0;
		// These counts match what writeLength emits: one byte up to 127, otherwise a 0x81 to 0x84
		// prefix plus one to four bytes; 300 becomes 82 01 2C, three bytes.
		if (length <= 127)
		{
			lengthBytes++;
		} else if (length <= 255)
		{
			lengthBytes++;
			lengthBytes++;
		} else if (length <= 65535)
		{
			lengthBytes++;
			lengthBytes++;
			lengthBytes++;
		} else if (length <= 16777215)
		{
			lengthBytes++;
			lengthBytes++;
			lengthBytes++;
			lengthBytes++;
		} else if (length <= Integer.MAX_VALUE)
		{
			lengthBytes++;
			lengthBytes++;
			lengthBytes++;
			lengthBytes++;
			lengthBytes++;
		}
		node.setLevel(length);
		// position is the header size, tag bytes plus length bytes, and dumpNode uses it to indent
		// children.
		node.position = tagLength + lengthBytes;
		return length + tagLength + lengthBytes;
	}

	private static void writeTag(DataOutputStream dos, int tag) throws IOException
	{
		// The tag is written big-endian with leading zero bytes dropped, while zeros after the
		// first non-zero byte are kept: 0x9F21 writes 9F 21.
		ByteBuffer byteBuffer = ByteBuffer.allocate(4);
		byteBuffer.putInt(tag);
		byteBuffer.position(0);
		boolean found = false;
		byte[] array = byteBuffer.array();
		for (int i = 0; i < 4; i++)
		{
			byte b = array[i];
			found = found || b != 0;
			if (found)
			{
				dos.write(b);
			}
		}
	}

	private static void writeLength(DataOutputStream dos, int length) throws IOException
	{
		if (length <= 127)
		{
			byte b = (byte) (length & 0xFF);
			dos.write(b);
		} else if (length <= 255)
		{
			dos.write((byte) 0x81);
			byte b = (byte) (length & 0xFF);
			dos.write(b);
		} else if (length <= 65535)
		{
			dos.write((byte) 0x82);
			byte b = (byte) ((length >> 8) & 0xFF);
			dos.write(b);
			b = (byte) (length & 0xFF);
			dos.write(b);
		} else if (length <= 16777215)
		{
			dos.write((byte) 0x83);
			byte b = (byte) ((length >> 16) & 0xFF);
			dos.write(b);
			b = (byte) ((length >> 8) & 0xFF);
			dos.write(b);
			b = (byte) (length & 0xFF);
			dos.write(b);
		} else
		{
			dos.write((byte) 0x84);
			byte b = (byte) ((length >> 24) & 0xFF);
			dos.write(b);
			b = (byte) ((length >> 16) & 0xFF);
			dos.write(b);
			b = (byte) ((length >> 8) & 0xFF);
			dos.write(b);
			b = (byte) (length & 0xFF);
			dos.write(b);
		}

	}

	

	public static TlvNode decode(byte[] data)
	{
		// Only one top-level node comes back: with several top-level TLVs, the last one read is
		// returned.
		return decode(data, 0, 0);
	}
	public static TlvNode decode(byte[] data,int start,int length)
	{
		// A length below 1 means "to the end of data": with 10 bytes and start 3, length becomes
		// 7.
		if(length < 1 && data != null){length= data.length-start;}

		if (data == null)
		{
			return null;
		}
		return parseNodes(null, data,start,length);
	}
	public static TlvNode parse(byte[] data)
	{
		return parse(data, 0, 0);
	}
	public static TlvNode parse(byte[] data,int start,int length)
	{
		if(length < 1 && data != null){length= data.length-start;}

		if (data == null)
		{
			return null;
		}
		// parse instead gathers every top-level TLV as a child of a root with tag 0 and returns
		// the root even when parsing stopped early, keeping the nodes read before that point.
		TlvNode root = new TlvNode(0);
		parseNodes(root, data,start,length);
		return root;
	}

	private static TlvNode parseNodes(TlvNode parent, byte[] data,int start,int length)
	{
		if (data == null || data.length == 0)
		{
			return null;
		}
		int index = start;

		TlvNode node = null;
		while (index < start + length)
		{

			if (index >= data.length)
			{
				return null;
			}
			int tagNumber = 0;
			boolean constructed = false;
			int tagByte = data[index++] & 0xFF;
			tagNumber = tagNumber ^ tagByte;

			if ((tagByte & 0x20) == 0x20)
			{
				constructed = true;
			}
			// Low five bits all set mean more tag bytes follow, each added while its high bit is
			// set: 9F 21 gives 0x9F21, since 0x21 has no high bit. A first byte of 0x70 has bit
			// 0x20 set, so it is constructed.
			if ((tagByte & 0x1F) == 0x1F)
			{

				do
				{
					if (index >= data.length)
					{
						return null;
					}
					tagByte = data[index++] & 0xFF;
					tagNumber = (tagNumber << 8) | (tagByte);
				} while ((tagByte & 0x80) == 0x80);

			}
			if (index >= data.length)
			{
				return null;
			}
			int level;
			int tmp = data[index++] & 0xFF;
			// A set high bit gives the count of length bytes in its low seven bits, so 81 C8 means
			// 200 and 82 01 2C means 300; otherwise the byte is the length itself.
			if ((tmp & 0x80) != 0)
			{
				int numBytesFollowing = tmp & 0x7F;

				level = 0;

				while (numBytesFollowing > 0)
				{
					if (index >= data.length)
						return null;
					tmp = data[index++] & 0xFF;
					level = (level << 8) | tmp;
					numBytesFollowing--;
				}
			} else
			{
				level = tmp;
			}
			// The value must fit in the rest of the array; a four-byte length with its top bit set
			// turns negative and is rejected as well.
			if (level < 0 || level > data.length - index)
			{
				return null;
			}
			TlvNode tmpNode = new TlvNode(tagNumber);
			if (parent != null)
			{
				parent.getChildren().add(tmpNode);
			} else
			{
				node = tmpNode;
			}
			if (constructed)
			{

				// The child parse's return value is not checked: a failure inside a constructed
				// value leaves that node with the children read so far, and the outer loop still
				// moves on by level.
				parseNodes(tmpNode, data,index, level);
			} else
			{
				tmpNode.setData(new byte[level]);
				System.arraycopy(data, index, tmpNode.getData(), 0, level);
			}
			index = index + level;

		}
		return node;
	}
	public static String dump(TlvNode node, int level)
	{
		// An empty list means no tag is masked.
		return dumpNode(node, level, new ArrayList<Integer>());
	}
	public static String dumpNode(TlvNode node, int level,ArrayList<Integer> secureFields)
	{
		if(node ==null){
			return "";
		}
		// Lengths are recomputed so the printed values reflect the tree as it is now.
		computeLength(node);
		
		String buildString = "";
		// level is the indent in spaces; each child is indented by its parent's header size times
		// two, so under tag 0x70 with a one-byte length it moves 4 spaces right.
		String space = level > 0 ? String.format("%" + (level) + "s", "") : "";
		if (node.getData() == null)
		{
			buildString = space + String.format("%02X:", node.getTagNumber());
			buildString = buildString + String.format("%02X:", node.getLevel());
			buildString = buildString + "\r\n";
			for (TlvNode child : node.getChildren())
			{
				buildString = buildString + dumpNode(child, level + node.position * 2,secureFields);
			}
		} else
		{
			buildString = space + String.format("%02X:", node.getTagNumber());
			buildString = buildString + String.format("%02X:", node.getLevel());
			// A tag listed in secureFields prints one '*' per hex digit, so three data bytes
			// become "******": the size stays visible but the value does not.
			if(secureFields.contains(node.getTagNumber()))
			{
				buildString = buildString + maskString(toHex(node.getData()));
			}
			else{
				buildString = buildString + toHex(node.getData());
			}
			buildString = buildString + "\r\n";
		}
		return buildString;
	}
	private static String maskString(String unmasked)
	{
		if(unmasked != null && unmasked.length() > 0){
			return String.format("%" + (unmasked.length()) + "s", "").replace(" ", "*");
		}
		return unmasked;
	}
	public static byte[] encodeAll(List<TlvNode> nodes)
	{
		// Defaults to appending the two size bytes.
		return encodeAll(nodes, true);
	}
	/**
	 * Concatenates each node's encoding. With writeLength, the size of the nodes follows in two
	 * bytes, low byte first. Example: 300 bytes of nodes gives 2C 01.
	 */
	public static byte[] encodeAll(List<TlvNode> nodes, boolean writeLength)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (TlvNode node : nodes)
		{
			byte[] nodeBytes = encode(node);
			bos.write(nodeBytes, 0, nodeBytes.length);

		}
		if (writeLength)
		{
			// Only the low 16 bits of the size are written, so a total above 65535 wraps.
			int size = bos.size();
			bos.write((byte) size);
			bos.write((byte) (size >> 8));
		}
		return bos.toByteArray();
	}
	public static String toHex(byte[] bytes)
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			// %02x on a byte prints its unsigned value in lower case, so -1 prints "ff"; dumpNode
			// prints tags and lengths in upper case but data through this method in lower case.
			result.append(String.format("%02x", bytes[i]));
		}
		return result.toString();
	}
}
