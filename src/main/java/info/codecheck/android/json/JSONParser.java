/*
 * Checks a stream of JSON tokens against the grammar with a state machine and reports each
 * accepted structural token to an ItemHandler. Bytes go in through feed, which passes them to a
 * JSONScanner built with this parser as its TokenSink, and the scanner calls onToken for each
 * token. Opening a nested container pushes the state to resume into stateStack; closing one pops
 * it, or ends in Done when the outermost container closes. A nonzero result, from the grammar or
 * from the handler, moves the parser to Error, and every later token then falls to the default
 * case and is rejected.
 */
package info.codecheck.android.json;

import info.codecheck.android.json.JSONScanner.TokenSink;
import info.codecheck.android.json.JSONScanner.TokenType;

import java.util.Arrays;

/**
 * Event-driven JSON parser. Checks the token stream produced by a
 * {@link JSONScanner} against the JSON grammar and reports each structural
 * item to an {@link ItemHandler}.
 */
@SuppressWarnings("unchecked")
public class JSONParser implements TokenSink {

	private JSONScanner scanner;

	public JSONParser(final ItemHandler handler) {
		super();
		this.handler = handler;
		this.state = ParseState.NotStarted;
		this.depth = 0;
		this.scanner = new JSONScanner(this);
		// Starts with room for 30 nested containers; pushState doubles the array when it is full.
		this.stateStack = new ParseState[30];
	}

	private ItemHandler handler;

	private ParseState state;

	/**
	 * Counts the entries in use in stateStack; the outermost container is never pushed, so depth 0
	 * means only it is open.
	 */
	private int depth;

	private ParseState[] stateStack;

	private static enum ParseState {
		NotStarted, Done, Error, OpenedObject, BeforeKey, AfterKey, BeforeValue, AfterValue, OpenedArray, BeforeElement, AfterElement,
	};

	@Override
	public int onToken(final TokenType token, final byte[] data, final int start, final int len) {
		int result = 0;
		// Stays None for tokens that are accepted but not reported, such as colons and commas.
		Item item = Item.None;
		switch (this.state) {
		case NotStarted: // beginning of text: only [ or { are allowed.
			if (token == TokenType.LeftBrace) {
				item = Item.OpenObject;
				this.state = ParseState.OpenedObject;
			} else if (token == TokenType.LeftBracket) {
				item = Item.OpenArray;
				this.state = ParseState.OpenedArray;
			} else {
				// A result of 2 marks a grammar error: any text that does not start with an object
				// or array is refused.
				result = 2;
			}
			break;
		case OpenedObject:
			if (token == TokenType.RightBrace) {
				item = Item.CloseObject;
				// Depth 0 means this brace closes the outermost object, so no state is popped and
				// parsing is finished.
				if (this.depth == 0) {
					this.state = ParseState.Done;
				} else {
					this.depth--;
					this.state = this.stateStack[this.depth];
				}
			} else if (token == TokenType.String) {
				item = Item.PutKey;
				this.state = ParseState.AfterKey;
			} else {
				result = 2;
			}
			break;
		case BeforeKey:
			if (token == TokenType.String) {
				item = Item.PutKey;
				this.state = ParseState.AfterKey;
			} else {
				result = 2;
			}
			break;
		case AfterKey:
			if (token == TokenType.Colon) {
				this.state = ParseState.BeforeValue;
			} else {
				result = 2;
			}
			break;
		case BeforeValue:
			switch (token) {
			case String:
				item = Item.PutString;
				this.state = ParseState.AfterValue;
				break;
			case Number:
				item = Item.PutNumber;
				this.state = ParseState.AfterValue;
				break;
			case True:
				item = Item.PutTrue;
				this.state = ParseState.AfterValue;
				break;
			case False:
				item = Item.PutFalse;
				this.state = ParseState.AfterValue;
				break;
			case Null:
				item = Item.PutNull;
				this.state = ParseState.AfterValue;
				break;
			case LeftBrace:
				item = Item.OpenObject;
				// Records that, once the nested container closes, the parent object expects a
				// comma or a closing brace.
				pushState(ParseState.AfterValue);
				this.state = ParseState.OpenedObject;
				break;
			case LeftBracket:
				item = Item.OpenArray;
				pushState(ParseState.AfterValue);
				this.state = ParseState.OpenedArray;
				break;
			default:
				result = 2;
			}
			break;
		case AfterValue:
			if (token == TokenType.Comma) {
				// BeforeKey accepts only a string, so a trailing comma such as {"a":1,} is
				// rejected at the brace.
				this.state = ParseState.BeforeKey;
			} else if (token == TokenType.RightBrace) {
				item = Item.CloseObject;
				if (this.depth == 0) {
					this.state = ParseState.Done;
				} else {
					this.depth--;
					this.state = this.stateStack[this.depth];
				}
			} else {
				result = 2;
			}
			break;
		case OpenedArray:
			if (token == TokenType.RightBracket) {
				item = Item.CloseArray;
				if (this.depth == 0) {
					this.state = ParseState.Done;
				} else {
					this.depth--;
					this.state = this.stateStack[this.depth];
				}
				break;
			}
			// any other token is handled like the first element: fall through
		case BeforeElement:
			switch (token) {
			case String:
				item = Item.PutString;
				this.state = ParseState.AfterElement;
				break;
			case Number:
				item = Item.PutNumber;
				this.state = ParseState.AfterElement;
				break;
			case True:
				item = Item.PutTrue;
				this.state = ParseState.AfterElement;
				break;
			case False:
				item = Item.PutFalse;
				this.state = ParseState.AfterElement;
				break;
			case Null:
				item = Item.PutNull;
				this.state = ParseState.AfterElement;
				break;
			case LeftBrace:
				item = Item.OpenObject;
				pushState(ParseState.AfterElement);
				this.state = ParseState.OpenedObject;
				break;
			case LeftBracket:
				item = Item.OpenArray;
				pushState(ParseState.AfterElement);
				this.state = ParseState.OpenedArray;
				break;
			default:
				result = 2;
			}
			break;
		case AfterElement:
			if (token == TokenType.Comma) {
				// BeforeElement does not accept a closing bracket, so [1,] is rejected.
				this.state = ParseState.BeforeElement;
			} else if (token == TokenType.RightBracket) {
				item = Item.CloseArray;
				if (this.depth == 0) {
					this.state = ParseState.Done;
				} else {
					this.depth--;
					this.state = this.stateStack[this.depth];
				}
			} else {
				result = 2;
			}
			break;
		default:
			result = 2;
		}
		// The handler sees only tokens the grammar accepted; its own nonzero return is passed back
		// and also stops the parser.
		if (result == 0 && item != Item.None) {
			result = this.handler.onItem(item, data, start, len);
		}
		if (result != 0) {
			this.state = ParseState.Error;
		}
		return result;
	}

	public int feed(final byte[] data, final int offset, final int length) {
		return this.scanner.scan(data, offset, length);
	}

	private void pushState(final ParseState next) {
		// With 30 open nested containers the array is full, so the 31st push copies it into an
		// array of 60.
		if (this.depth >= this.stateStack.length) {
			this.stateStack = Arrays.copyOf(this.stateStack, this.stateStack.length * 2);
		}
		this.stateStack[this.depth] = next;
		this.depth++;
	}

	/**
	 * Call-back to handle an item in the JSON stream.
	 */
	public interface ItemHandler {

		/**
		 * Receives the item with the token bytes data[start..start+len); returning 0 lets parsing
		 * continue, and any other value puts the parser into Error.
		 */
		public int onItem(final Item item, final byte[] data, final int start, final int len);

	}

	public static enum Item {
		None, OpenObject, CloseObject, OpenArray, CloseArray, PutKey, PutString, PutNumber, PutTrue, PutFalse, PutNull,
	}

}
